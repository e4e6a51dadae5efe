/*
 * Exposes switchTo as an (Account) -> Unit callback. The activity and shared state are bound once,
 * so callers pass only the target account.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

class AccountSwitchHandler(
    private val activity: MainActivity,
    private val activeId: MutableState<String?>,
    private val view: MutableState<View>,
    private val folders: MutableState<List<FolderInfo>>,
    private val currentFolder: MutableState<FolderInfo?>,
    private val readHeader: MutableState<MsgHeader?>,
    private val readFolder: MutableState<FolderInfo?>,
    private val composeInit: MutableState<ComposeInit?>,
) : (Account) -> Unit {
    /**
     * Passes the same state holders in the same order as PendingAccountSwitch.
     */
    override fun invoke(other: Account) {
        AccountNavigation.switchTo(
            activity,
            activeId,
            view,
            folders,
            currentFolder,
            readHeader,
            readFolder,
            composeInit,
            other
        )
    }
}
