/*
 * Fetches a message body from the server, turning any failure into null.
 */
package com.peltalio.app

internal suspend fun fetchFreshBody(
    account: Account, pw: String, folder: FolderInfo, header: MsgHeader,
): MsgBody? = runCatching {
    MailEngine.fetchBody(account, pw, folder.path, header.uid)
}.getOrNull()
