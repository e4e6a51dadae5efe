/*
 * Wraps a mail deletion as a plain no-argument callback for UI handlers.
 */
package com.peltalio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteMailAction(
    private val scope: CoroutineScope,
    private val onDeleted: () -> Unit,
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader
) : () -> Unit {
    /**
     * Each call forwards all captured values unchanged to doDelete.
     */
    override fun invoke() = doDelete(scope, onDeleted, account, pw, folder, header)
}

/**
 * Deletes the message off the main thread, then calls onDeleted; like a move, a failed delete
 * leaves the reader open.
 */
private fun doDelete(scope: CoroutineScope, onDeleted: () -> Unit, account: Account, pw: String, folder: FolderInfo, header: MsgHeader) {
    scope.launch {
        val deleted = withContext(Dispatchers.IO) { runCatching { ReadScreenDeleteAction(account, pw, folder, header).run() }.isSuccess }
        if (deleted) onDeleted()
    }
}
