/*
 * Writes each new text from the field into inputState, replacing the previous value.
 */
package com.peltalio.app

internal class InputChangeHandler(private val inputState: androidx.compose.runtime.MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
                inputState.value = text
            }
}
