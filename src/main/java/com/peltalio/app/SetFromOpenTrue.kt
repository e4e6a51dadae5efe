/*
 * Callback that sets the shared fromOpen state to true when invoked.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetFromOpenTrue(private val fromOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fromOpen.value = true
    }
}
