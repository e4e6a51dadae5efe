/*
 * Closes the composer by restoring composeReturn: View.LIST when it was opened from the list,
 * View.READ when it was opened from the reader.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ComposeBackHandler(private val composeReturn: MutableState<View>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = composeReturn.value
        }
    }
