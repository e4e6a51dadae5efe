/*
 * Wraps a mail deletion as a plain no-argument callback for UI handlers.
 */
package com.peltalio.app

import kotlinx.coroutines.CoroutineScope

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
