/*
 * Loads the account's folders on the IO dispatcher, then publishes them and picks a current
 * folder. Without an account it does nothing. If another account became active meanwhile, the
 * result is dropped.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FolderRefresh(
    private val account: Account?,
    private val activity: MainActivity,
    private val activeId: MutableState<String?>,
    private val folders: MutableState<List<FolderInfo>>,
    private val currentFolder: MutableState<FolderInfo?>,
) {
    suspend operator fun invoke() {
        val acc = account ?: return
        val pw = Store.passwordOf(activity, acc.id)
        val loaded = withContext(Dispatchers.IO) { MailEngine.listFolders(acc, pw) }
        // Drop the result if another account became active while loading
        if (activeId.value != acc.id) return
        // An empty result becomes a single inbox entry, so the selection below always has a folder
        // to choose.
        folders.value = loaded.ifEmpty { listOf(FolderInfo("INBOX", "INBOX", "inbox")) }
        // A negative unread count is skipped, so updateUnread only receives zero or more.
        folders.value.firstOrNull { it.role == "inbox" }?.let { inb ->
            if (inb.unread >= 0) withContext(Dispatchers.IO) { updateUnread(activity, acc, inb.unread) }
        }
        // Keeps the folder with the previous path, else the inbox, else the first one; if "Sent"
        // disappeared, the inbox is chosen.
        val keep =
            folders.value.firstOrNull { it.path == currentFolder.value?.path }
                ?: folders.value.firstOrNull { it.role == "inbox" }
                ?: folders.value.firstOrNull()
        currentFolder.value = keep
    }
}
