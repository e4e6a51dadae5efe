/*
 * No-argument callback that passes the captured view state and View.LIST to setView on
 * every call.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ShowListView(private val view: MutableState<View>) : () -> Unit {
            override fun invoke() = setView(view, View.LIST)
        }
