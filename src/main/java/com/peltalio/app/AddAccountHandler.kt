/*
 * Shows the setup screen by setting the shared view state, and nothing else changes.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class AddAccountHandler(private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = View.SETUP
        }
    }
