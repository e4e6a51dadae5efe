/*
 * Switches to View.SETUP without touching folder, reader or composer state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class LogoutHandler(private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = View.SETUP
        }
    }
