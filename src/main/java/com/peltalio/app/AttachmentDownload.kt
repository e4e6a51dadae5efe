/*
 * Fetches one attachment part through MailEngine and writes its bytes to the given file, reporting
 * only success or failure.
 */
package com.peltalio.app

import java.io.File

class AttachmentDownload(
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader,
    private val meta: AttachmentMeta,
    private val file: File
) : suspend () -> Boolean {
    /**
     * Any exception from the download or the write becomes false instead of propagating.
     */
    override suspend fun invoke(): Boolean = runCatching {
        val data = MailEngine.downloadAttachment(account, pw, folder.path, header.uid, meta.partIndex)
        file.writeBytes(data)
    }.isSuccess
}
