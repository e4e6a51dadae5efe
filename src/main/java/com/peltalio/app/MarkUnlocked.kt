/*
 * No-argument callback that passes the unlocked state and true to setUnlocked; it never passes
 * false.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class MarkUnlocked(private val unlocked: MutableState<Boolean>) : () -> Unit {
                override fun invoke() = setUnlocked(unlocked, true)
            }
