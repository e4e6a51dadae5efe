/*
 * Value-change callback that copies each new string into the to state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetToText(private val to: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        to.value = text
    }
}
