/*
 * The state setters the handler classes call: each stores value in its holder.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Each setter writes the holder's value directly, and Compose redraws whatever reads that state.
 * Nothing here writes to Store, so a value set only through these calls is not kept across
 * restarts.
 */
internal fun setSettings(settings: MutableState<AppSettings>, value: AppSettings) { settings.value = value }
internal fun setIntroDone(introDone: MutableState<Boolean>, value: Boolean) { introDone.value = value }
internal fun setUnlocked(unlocked: MutableState<Boolean>, value: Boolean) { unlocked.value = value }
internal fun setAccounts(accounts: MutableState<List<Account>>, value: List<Account>) { accounts.value = value }
/**
 * A null value is accepted here; any meaning it carries is left to the code that reads this
 * holder.
 */
internal fun setActiveId(activeId: MutableState<String?>, value: String?) { activeId.value = value }
internal fun setFolders(folders: MutableState<List<FolderInfo>>, value: List<FolderInfo>) { folders.value = value }
internal fun setCurrentFolder(currentFolder: MutableState<FolderInfo?>, value: FolderInfo?) { currentFolder.value = value }
internal fun setView(view: MutableState<View>, value: View) { view.value = value }
internal fun setReadHeader(readHeader: MutableState<MsgHeader?>, value: MsgHeader?) { readHeader.value = value }
internal fun setReadFolder(readFolder: MutableState<FolderInfo?>, value: FolderInfo?) { readFolder.value = value }
/**
 * Like the other setters, this keeps no copy of the previous value, so whatever was held before is
 * simply replaced.
 */
internal fun setComposeInit(composeInit: MutableState<ComposeInit?>, value: ComposeInit?) { composeInit.value = value }
internal fun setReadReturn(readReturn: MutableState<View>, value: View) { readReturn.value = value }
internal fun setComposeReturn(composeReturn: MutableState<View>, value: View) { composeReturn.value = value }
