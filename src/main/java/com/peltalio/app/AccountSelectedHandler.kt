/*
 * Callback for a selected account that hands values to invokeLambda helpers in a fixed order:
 * accounts freshly loaded from Store, an empty folder list, an INBOX folder, the account's id,
 * then View.LIST.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class AccountSelectedHandler(private val activity: MainActivity, private val accounts: MutableState<List<Account>>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val activeId: MutableState<String?>, private val view: MutableState<View>) : (Account) -> Unit {
            override fun invoke(acc: Account) {
                invokeLambda12(accounts, Store.loadAccounts(activity))
                invokeLambda20(folders, emptyList())
                // This folder is built from fixed INBOX values, not looked up from the folder list
                // emptied just above.
                invokeLambda23(currentFolder, FolderInfo("INBOX", "INBOX", "inbox"))
                invokeLambda16(activeId, acc.id)
                invokeLambda26(view, View.LIST)
            }
        }
