/*
 * Each call loads accounts from Store for the activity and passes that list, with the accounts
 * state, to setAccounts.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ReloadAccounts(private val activity: MainActivity, private val accounts: MutableState<List<Account>>) : () -> Unit {
    override fun invoke() = setAccounts(accounts, Store.loadAccounts(activity))
}
