/*
 * The message list's two rules: how a page of headers joins the list (mergeHeaders), and how a
 * row action runs (messageListAct): the list changes at once, then the server is asked, and only
 * what the server took is written to the cache.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Merges [page] into [headers]: a header already listed (same uid) is replaced by the page's copy,
 * the others are added, and the list stays newest first (highest uid first).
 */
internal fun mergeHeaders(headers: SnapshotStateList<MsgHeader>, page: List<MsgHeader>) {
    val byUid = LinkedHashMap<Long, MsgHeader>()
    headers.forEach { byUid[it.uid] = it }
    page.forEach { byUid[it.uid] = it }
    val merged = byUid.values.sortedByDescending { it.uid }
    headers.clear()
    headers.addAll(merged)
}

/**
 * Applies [localPatch] to the list at once, then runs [remote] on the IO dispatcher. When the
 * server call succeeds the list is written to the cache. When it fails, [msg] is put back as it
 * was and the cache is left alone, unless the list was reset (listGen moved on) meanwhile.
 */
internal fun messageListAct(
    listState: SnapshotStateList<MsgHeader>,
    scope: CoroutineScope,
    listGenState: MutableState<Int>,
    ctx: Context,
    account: Account,
    folder: FolderInfo,
    msg: MsgHeader,
    remote: suspend () -> Unit,
    localPatch: (List<MsgHeader>) -> List<MsgHeader>,
) {
    val patched = localPatch(listState.toList())
    listState.clear()
    listState.addAll(patched)
    val gen = listGenState.value
    scope.launch {
        val ok = withContext(Dispatchers.IO) {
            runCatching { with(MessageListActionRunner(remote)) { invoke() } }.isSuccess
        }
        if (ok) {
            withContext(Dispatchers.IO) { with(SaveHeadersAction(ctx, account, folder, listState)) { invoke() } }
        } else if (gen == listGenState.value) {
            mergeHeaders(listState, listOf(msg))
        }
    }
}
