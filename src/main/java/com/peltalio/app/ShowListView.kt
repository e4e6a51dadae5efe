/*
 * No-argument callback that passes the captured view state and View.LIST to invokeLambda26 on
 * every call.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ShowListView(private val view: MutableState<View>) : () -> Unit {
            override fun invoke() = invokeLambda26(view, View.LIST)
        }
