/*
 * Binds one account to a no-argument callback that puts it in the shared sign-out slot to await
 * confirmation.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Requests a sign-out confirmation for [acc] by writing it into the account-row
 * `signOutFor` slot.
 */
class SignOutAction(private val acc: Account, private val signOutFor: MutableState<Account?>) : () -> Unit {
    override fun invoke() = writeSignOutFor(signOutFor, acc)
}
