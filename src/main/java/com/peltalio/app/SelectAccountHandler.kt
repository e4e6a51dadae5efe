/*
 * Forwards an account switch to AccountNavigation.switchTo, passing the activity, every captured
 * view, folder, reader and composer state, and the chosen account. The switching logic lives in
 * that helper; this class only captures state.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class SelectAccountHandler(private val activity: MainActivity, private val activeId: MutableState<String?>, private val view: MutableState<View>, private val folders: MutableState<List<FolderInfo>>, private val currentFolder: MutableState<FolderInfo?>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>, private val composeInit: MutableState<ComposeInit?>) : (Account) -> Unit {
        override fun invoke(other: Account) {
            AccountNavigation.switchTo(activity, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit, other)
        }
    }
