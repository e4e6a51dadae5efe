/*
 * Moves one message by its uid from its current folder to the target folder, running on the IO
 * dispatcher, and then calls onMoved if the move worked.
 */
package com.peltalio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadScreenMoveAction(
    private val onMoved: () -> Unit,
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader,
    private val target: FolderInfo
) {
    suspend fun run() {
        val moved = withContext(Dispatchers.IO) {
            // A failed move leaves the reader open; onMoved runs in the caller's context.
            runCatching {
                MailEngine.move(account,
                    pw,
                    folder.path,
                    listOf(header.uid),
                    target.path)
            }.isSuccess
        }
        if (moved) onMoved()
    }
}
