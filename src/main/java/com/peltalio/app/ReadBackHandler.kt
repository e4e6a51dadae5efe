/*
 * Leaves the reader by restoring the view held in readReturn, for example View.LIST when the
 * message was opened from the list.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ReadBackHandler(private val readReturn: MutableState<View>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            view.value = readReturn.value
        }
    }
