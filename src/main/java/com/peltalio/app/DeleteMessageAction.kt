/*
 * Deletes one message, matched by its header's uid, from the given folder path through MailEngine
 * when invoked.
 */
package com.peltalio.app

private class DeleteMessageAction(
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val h: MsgHeader,
) : suspend () -> Unit {
    override suspend fun invoke() {
        MailEngine.delete(account, pw, folder.path, listOf(h.uid))
    }
}
