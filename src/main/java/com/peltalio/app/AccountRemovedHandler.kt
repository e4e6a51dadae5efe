/*
 * Adapts an account-removal callback into a function object: it holds the activity and the
 * caller's mutable state holders, and when invoked with the removed account it forwards all of
 * them to afterAccountRemoved.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class AccountRemovedHandler(private val activity: MainActivity, private val activeId: MutableState<String?>, private val accounts: MutableState<List<Account>>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val view: MutableState<View>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>) : (Account) -> Unit {
    override fun invoke(removed: Account) = AccountNavigation.afterAccountRemoved(activity, activeId, accounts, folders, currentFolder, view, readHeader, readFolder, removed)
}
