/*
 * No-argument callback that passes the unlocked state and true to invokeLambda9; it never passes
 * false.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class MarkUnlocked(private val unlocked: MutableState<Boolean>) : () -> Unit {
                override fun invoke() = invokeLambda9(unlocked, true)
            }
