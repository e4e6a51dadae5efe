/*
 * Runs the same steps as AccountSelectedHandler: reloads accounts from Store, then passes an empty
 * folder list, a fixed INBOX FolderInfo, the selected account's id and View.LIST to the
 * invokeLambda helpers.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class AccountSelectedHandlerAlt(private val activity: MainActivity, private val accounts: MutableState<List<Account>>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val activeId: MutableState<String?>, private val view: MutableState<View>) : (Account) -> Unit {
                override fun invoke(acc: Account) {
                    invokeLambda12(accounts, Store.loadAccounts(activity))
                    invokeLambda20(folders, emptyList())
                    invokeLambda23(currentFolder, FolderInfo("INBOX", "INBOX", "inbox"))
                    // Only acc.id is taken from the selected account; the account list comes from
                    // the reload above.
                    invokeLambda16(activeId, acc.id)
                    invokeLambda26(view, View.LIST)
                }
            }
