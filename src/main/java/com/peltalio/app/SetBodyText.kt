/*
 * Value-change callback that stores each new string in the body state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetBodyText(private val body: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        body.value = text
    }
}
