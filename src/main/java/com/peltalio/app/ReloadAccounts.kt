/*
 * Each call loads accounts from Store for the activity and passes that list, with the accounts
 * state, to invokeLambda12.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ReloadAccounts(private val activity: MainActivity, private val accounts: MutableState<List<Account>>) : () -> Unit {
    override fun invoke() = invokeLambda12(accounts, Store.loadAccounts(activity))
}
