/*
 * Moves one header's message, by UID, from folder to junk.
 */
package com.peltalio.app

private suspend fun moveHeaderToJunkB(account: Account, pw: String, folder: FolderInfo, header: MsgHeader, junk: String) {
    MailEngine.move(account, pw, folder.path, listOf(header.uid), junk)
}
