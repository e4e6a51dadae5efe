/*
 * Switches the shared view state to the search screen and changes nothing else.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class SearchStartHandler(private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = View.SEARCH
        }
    }
