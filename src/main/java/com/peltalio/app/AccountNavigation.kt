/*
 * The two navigation steps the account handlers share: switching the active account, and what
 * follows the removal of an account.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

object AccountNavigation {
    /** Makes other the active account, drops the old account's folders, reader and composer, shows its INBOX. */
    fun switchTo(
        activity: MainActivity,
        activeId: MutableState<String?>,
        view: MutableState<View>,
        folders: MutableState<List<FolderInfo>>,
        currentFolder: MutableState<FolderInfo?>,
        readHeader: MutableState<MsgHeader?>,
        readFolder: MutableState<FolderInfo?>,
        composeInit: MutableState<ComposeInit?>,
        other: Account,
    ) {
        activeId.value = other.id
        folders.value = emptyList()
        currentFolder.value = FolderInfo("INBOX", "INBOX", "inbox")
        readHeader.value = null
        readFolder.value = null
        composeInit.value = null
        view.value = View.LIST
    }

    /**
     * After Store.removeAccount: reloads the accounts and drops the removed account's cache. If it
     * was the active one, the next account becomes active, or setup shows when none is left.
     */
    fun afterAccountRemoved(
        activity: MainActivity,
        activeId: MutableState<String?>,
        accounts: MutableState<List<Account>>,
        folders: MutableState<List<FolderInfo>>,
        currentFolder: MutableState<FolderInfo?>,
        view: MutableState<View>,
        readHeader: MutableState<MsgHeader?>,
        readFolder: MutableState<FolderInfo?>,
        removed: Account,
    ) {
        Cache.clearAccount(activity, removed.id)
        accounts.value = Store.loadAccounts(activity)
        if (activeId.value != removed.id) return
        val next = accounts.value.firstOrNull()
        activeId.value = next?.id
        folders.value = emptyList()
        currentFolder.value = next?.let { FolderInfo("INBOX", "INBOX", "inbox") }
        readHeader.value = null
        readFolder.value = null
        view.value = if (next == null) View.SETUP else View.LIST
    }
}
