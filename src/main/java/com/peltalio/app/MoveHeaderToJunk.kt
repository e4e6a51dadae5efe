/*
 * Moves one message by UID from the folder into junk.
 */
package com.peltalio.app

internal suspend fun moveHeaderToJunk(account: Account, pw: String, folder: FolderInfo, header: MsgHeader, junk: String) {
    MailEngine.move(account, pw, folder.path, listOf(header.uid), junk)
}
