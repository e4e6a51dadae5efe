/*
 * Deletes one message by its uid from its folder. It does not switch dispatcher, so it runs
 * wherever the caller runs.
 */
package com.peltalio.app

internal class ReadScreenDeleteAction(
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader
) {
    suspend fun run() {
        MailEngine.delete(account, pw, folder.path, listOf(header.uid))
    }
}
