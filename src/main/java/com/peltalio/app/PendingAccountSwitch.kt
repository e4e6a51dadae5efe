/*
 * Consumes an account id left on the activity. It switches to that account, or only shows the
 * message list if that account is already active.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

class PendingAccountSwitch(
    private val activity: MainActivity,
    private val accounts: MutableState<List<Account>>,
    private val activeId: MutableState<String?>,
    private val view: MutableState<View>,
    private val folders: MutableState<List<FolderInfo>>,
    private val currentFolder: MutableState<FolderInfo?>,
    private val readHeader: MutableState<MsgHeader?>,
    private val readFolder: MutableState<FolderInfo?>,
    private val composeInit: MutableState<ComposeInit?>,
) {
    suspend operator fun invoke() {
        val pid = activity.pendingAccountId ?: return
        // With no matching account, pendingAccountId stays set, so a later call can act on it once
        // the account list includes that id.
        val target = accounts.value.find { it.id == pid }
        if (target != null) {
            // Cleared before acting, so one request is handled at most once.
            activity.pendingAccountId = null
            if (target.id != activeId.value) AccountNavigation.switchTo(
                activity,
                activeId,
                view,
                folders,
                currentFolder,
                readHeader,
                readFolder,
                composeInit,
                target
            )
            else view.value = View.LIST
        }
    }
}
