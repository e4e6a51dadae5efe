/*
 * Makes one attachment available as a local file and publishes it to Compose state, reusing a
 * cached copy when present. The cache path is keyed by account, folder, UID validity, UID and part
 * index, and a miss downloads through AttachmentDownload on the IO dispatcher.
 */
package com.peltalio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentFetch(
    private val ctx: Context,
    private val account: Account,
    private val folder: FolderInfo,
    private val b: MsgBody,
    private val meta: AttachmentMeta,
    private val pw: String,
    private val header: MsgHeader,
    private val downloadingPart: MutableState<String?>,
    private val downloaded: MutableState<Pair<AttachmentMeta, File>?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cache key takes UID validity and UID from the body's header, while the download uses
        // the separate header argument.
        val f = Cache.attachmentFile(ctx, account.id, folder.path, b.header.uidValidity, b.header.uid, meta.partIndex)
        // A non-empty cached copy is reused; otherwise the part is downloaded on the IO dispatcher.
        val ok = (f.exists() && f.length() > 0) ||
            withContext(Dispatchers.IO) { AttachmentDownload(account, pw, folder, header, meta, f).invoke() }
        // Cleared whether or not the file was obtained, ending the in-progress state.
        downloadingPart.value = null
        // On success the meta and file pair is published; otherwise a short error toast is shown.
        if (ok) downloaded.value = meta to f
        else Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show()
    }
}
