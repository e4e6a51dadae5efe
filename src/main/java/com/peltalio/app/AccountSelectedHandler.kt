/*
 * Callback for a selected account that hands values to state setters in a fixed order:
 * accounts freshly loaded from Store, an empty folder list, an INBOX folder, the account's id,
 * then View.LIST.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class AccountSelectedHandler(private val activity: MainActivity, private val accounts: MutableState<List<Account>>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val activeId: MutableState<String?>, private val view: MutableState<View>) : (Account) -> Unit {
            override fun invoke(acc: Account) {
                setAccounts(accounts, Store.loadAccounts(activity))
                setFolders(folders, emptyList())
                // This folder is built from fixed INBOX values, not looked up from the folder list
                // emptied just above.
                setCurrentFolder(currentFolder, FolderInfo("INBOX", "INBOX", "inbox"))
                // Only acc.id is taken from the selected account; the account list comes from
                // the reload above.
                setActiveId(activeId, acc.id)
                setView(view, View.LIST)
            }
        }
