/*
 * Value-change callback that stores each new string in the bcc state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetBccText(private val bcc: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        bcc.value = text
    }
}
