/*
 * Value-change callback that stores each new string in the cc state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetCcText(private val cc: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        cc.value = text
    }
}
