/*
 * Fetches one message body by folder path and uid, returning null if the fetch throws.
 */
package com.peltalio.app

class FetchBodyTask(
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader,
) {
    suspend operator fun invoke(): MsgBody? {
        return runCatching { MailEngine.fetchBody(account, pw, folder.path, header.uid) }.getOrNull()
    }
}
