/*
 * Returns to the message list by setting the shared view state to View.LIST.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ReadDoneHandler(private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = View.LIST
        }
    }
