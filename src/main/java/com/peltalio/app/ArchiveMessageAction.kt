/*
 * Archives one message when invoked as a no-argument callback. It picks a destination folder, then
 * gives messageListAct a remote move of this UID and a local patch that drops that UID from the
 * list. If the message is already in that folder, nothing happens.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ArchiveMessageAction(
    private val account: Account,
    private val folders: List<FolderInfo>,
    private val folder: FolderInfo,
    private val header: MsgHeader,
    private val pw: String,
    private val headers: SnapshotStateList<MsgHeader>,
    private val scope: CoroutineScope,
    private val listGenState: MutableState<Int>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // Prefer the archive folder, fall back to the all-mail folder; only without either does
        // resolveFolder's default name "Archive" apply.
        val known = account.archiveFolder.isNotBlank() || folders.any { it.role == "archive" }
        val dest = (if (known) null else MailEngine.resolveFolder(account, folders, "all"))
            ?: MailEngine.resolveFolder(account, folders, "archive")
        // When the message is already in the chosen folder, for example when archiving from the
        // archive folder itself, invoking this does nothing.
        if (dest != null && dest != folder.path) messageListAct(
            listState = headers,
            scope = scope,
            listGenState = listGenState,
            ctx = ctx,
            account = account,
            folder = folder,
            msg = header,
            remote = { MailEngine.move(account, pw, folder.path, listOf(header.uid), dest) },
            localPatch = { l -> l.filterNot { it.uid == header.uid } })
    }
}
