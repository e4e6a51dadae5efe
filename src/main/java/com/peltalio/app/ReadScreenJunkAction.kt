/*
 * Handles the junk command on the read screen. It clears moreOpen and adds the sender to the
 * blocked list in the stored settings. If a junk folder resolves, it then launches deliverToJunk
 * on the given scope to move the message there.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReadScreenJunkAction(
    private val ctx: Context,
    private val header: MsgHeader,
    private val account: Account,
    private val folders: List<FolderInfo>,
    private val scope: CoroutineScope,
    private val moreOpen: MutableState<Boolean>,
    private val body: MutableState<MsgBody?>,
    private val onDeleted: () -> Unit,
    private val pw: String,
    private val folder: FolderInfo
) : () -> Unit {
    override fun invoke() {
        moreOpen.value = false
        val st = Store.loadSettings(ctx)
        // Uses the sender from the loaded body's header, and falls back to the list header while
        // the body is null.
        val from = body.value?.header?.fromEmail ?: header.fromEmail
        // Block the sender once, comparing addresses case-insensitively
        if (from.isNotBlank() &&
            st.blockedSenders.none {
                it.lowercase() == from.lowercase()
            }) {
            Store.saveSettings(ctx, st.copy(blockedSenders = st.blockedSenders + from))
        }
        // If no junk folder resolves, nothing is moved, but the sender stays blocked.
        val junk = MailEngine.resolveFolder(account, folders, "junk")
        if (junk != null) scope.launch {
            deliverToJunk(onDeleted, account, pw, folder, header, junk)
        }
    }
}

/** Moves the message into the junk folder at [junk] like any other move; the reader closes once the move succeeded. */
private suspend fun deliverToJunk(onDeleted: () -> Unit, account: Account, pw: String, folder: FolderInfo, header: MsgHeader, junk: String) =
    ReadScreenMoveAction(onDeleted, account, pw, folder, header, FolderInfo(junk, junk, "junk")).run()
