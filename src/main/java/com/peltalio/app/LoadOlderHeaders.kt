/*
 * Fetches up to 40 headers older than the smallest uid in the list, on the IO dispatcher. It
 * merges them into the shared list, updates the total and writes the list to the cache.
 * loadingMore keeps loads from overlapping, and the captured listGen drops a page that arrives
 * after a reset.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads another page of older headers below the oldest loaded uid. */
class LoadOlderHeaders(private val headers: SnapshotStateList<MsgHeader>, private val scope: CoroutineScope, private val loadingMore: MutableState<Boolean>, private val listGen: MutableState<Int>, private val account: Account, private val password: String, private val folder: FolderInfo, private val total: MutableState<Int>, private val ctx: Context) : () -> Unit {
    override operator fun invoke() {
        // While a page is loading, later calls return at once, so only one fetch runs at a time.
        if (loadingMore.value) return
        // Takes the minimum uid: for uids 120, 95 and 101 it picks 95. An empty list gives null
        // and returns before loadingMore is set.
        val oldest = headers.fold<MsgHeader, Long?>(null) { acc, h -> if (acc == null || h.uid < acc) h.uid else acc }
            ?: return
        loadingMore.value = true
        // This snapshot is compared with listGen after the fetch.
        val gen = listGen.value
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception becomes null, so a failed fetch only clears the loading flag.
                runCatching { MailEngine.fetchOlderHeaders(account, password, folder.path, 40, oldest) }.getOrNull()
            }
            // Drop the page if the list was reset while it was loading
            if (gen == listGen.value && result != null) {
                mergeHeaders(headers, result.first)
                // A negative count leaves the known total unchanged.
                if (result.second >= 0) total.value = result.second
                withContext(Dispatchers.IO) { Cache.saveHeaders(ctx, account.id, folder.path, headers.toList()) }
            }
            // This runs whether the page was merged or dropped, so loading can start again.
            loadingMore.value = false
        }
    }
}
