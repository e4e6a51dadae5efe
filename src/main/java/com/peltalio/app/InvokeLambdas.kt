/*
 * The state setters the handler classes call: each stores value in its holder.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal fun invokeLambda2(settings: MutableState<AppSettings>, value: AppSettings) { settings.value = value }
internal fun invokeLambda6(introDone: MutableState<Boolean>, value: Boolean) { introDone.value = value }
internal fun invokeLambda9(unlocked: MutableState<Boolean>, value: Boolean) { unlocked.value = value }
internal fun invokeLambda12(accounts: MutableState<List<Account>>, value: List<Account>) { accounts.value = value }
internal fun invokeLambda16(activeId: MutableState<String?>, value: String?) { activeId.value = value }
internal fun invokeLambda20(folders: MutableState<List<FolderInfo>>, value: List<FolderInfo>) { folders.value = value }
internal fun invokeLambda23(currentFolder: MutableState<FolderInfo?>, value: FolderInfo?) { currentFolder.value = value }
internal fun invokeLambda26(view: MutableState<View>, value: View) { view.value = value }
internal fun invokeLambda29(readHeader: MutableState<MsgHeader?>, value: MsgHeader?) { readHeader.value = value }
internal fun invokeLambda32(readFolder: MutableState<FolderInfo?>, value: FolderInfo?) { readFolder.value = value }
internal fun invokeLambda35(composeInit: MutableState<ComposeInit?>, value: ComposeInit?) { composeInit.value = value }
internal fun invokeLambda38(readReturn: MutableState<View>, value: View) { readReturn.value = value }
internal fun invokeLambda41(composeReturn: MutableState<View>, value: View) { composeReturn.value = value }
