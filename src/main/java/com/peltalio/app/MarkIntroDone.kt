/*
 * No-argument callback that passes the intro-done state and true to setIntroDone, so every call
 * passes the same value.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class MarkIntroDone(private val introDone: MutableState<Boolean>) : () -> Unit {
                                        override fun invoke() = setIntroDone(introDone, true)
                                    }
