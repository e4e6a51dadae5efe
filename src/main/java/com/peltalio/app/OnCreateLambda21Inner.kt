/*
 * Gives the same back behaviour as the other reader callback: the view becomes whatever readReturn
 * holds at the moment of the call.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class OnCreateLambda21Inner(private val readReturn: MutableState<View>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = readReturn.value
        }
    }
