/*
 * No-argument callback that passes the intro-done state and true to invokeLambda6, so every call
 * passes the same value.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class MarkIntroDone(private val introDone: MutableState<Boolean>) : () -> Unit {
                                        override fun invoke() = invokeLambda6(introDone, true)
                                    }
