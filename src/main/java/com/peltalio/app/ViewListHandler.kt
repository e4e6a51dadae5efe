/*
 * Sends the app back to the list view without resetting any other state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ViewListHandler(private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = View.LIST
        }
    }
