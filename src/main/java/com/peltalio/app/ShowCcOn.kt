/*
 * Callback that switches the showCc state to true when invoked.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ShowCcOn(private val showCc: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCc.value = true
    }
}
