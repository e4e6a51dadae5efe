/*
 * Each call passes the captured view state and View.LIST to invokeLambda26, taking no arguments.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ShowListViewBack(private val view: MutableState<View>) : () -> Unit {
                    override fun invoke() = invokeLambda26(view, View.LIST)
                }
