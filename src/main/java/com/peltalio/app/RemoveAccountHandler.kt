/*
 * Removes an account in a fixed order. It first deletes the account from Store, then calls
 * restartPush for the activity. Finally it passes the removed account and the list, folder and
 * reader states to AccountNavigation.afterAccountRemoved.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class RemoveAccountHandler(private val activity: MainActivity, private val activeId: MutableState<String?>, private val accounts: MutableState<List<Account>>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val view: MutableState<View>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>) : (Account) -> Unit {
        override fun invoke(target: Account) {
            Store.removeAccount(activity, target.id)
            restartPush(activity)
            AccountNavigation.afterAccountRemoved(activity, activeId, accounts, folders, currentFolder, view, readHeader, readFolder, target)
        }
    }
