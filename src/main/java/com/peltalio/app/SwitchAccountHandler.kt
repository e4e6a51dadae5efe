/*
 * Callback taking another account: it forwards that account, the activity and every captured view,
 * folder, reading and compose state holder to switchTo, keeping no state beyond these
 * references.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SwitchAccountHandler(private val activity: MainActivity, private val activeId: MutableState<String?>, private val view: MutableState<View>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>, private val composeInit: MutableState<ComposeInit?>) : (Account) -> Unit {
    override fun invoke(other: Account) = AccountNavigation.switchTo(activity, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit, other)
}
