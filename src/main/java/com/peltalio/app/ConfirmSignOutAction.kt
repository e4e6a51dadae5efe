/*
 * Sets shared confirmSignOut state to true on each call; repeated calls leave it true.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ConfirmSignOutAction(private val confirmSignOut: MutableState<Boolean>) : () -> Unit {
                override fun invoke() {
                  confirmSignOut.value = true
                }
              }
