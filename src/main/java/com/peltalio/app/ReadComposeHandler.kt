/*
 * Opens the composer from the reader with a prepared ComposeInit. READ is stored as the return
 * view, so closing the composer goes back to the message.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ReadComposeHandler(private val composeReturn: MutableState<View>, private val composeInit: MutableState<ComposeInit?>, private val view: MutableState<View>) : (ComposeInit) -> Unit {
        override fun invoke(ci: ComposeInit) {
            composeReturn.value = View.READ
            composeInit.value = ci
            view.value = View.COMPOSE
        }
    }
