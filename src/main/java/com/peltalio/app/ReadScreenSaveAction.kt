/*
 * Copies an attachment's local file into the given content Uri on the IO dispatcher, then shows
 * the saved toast.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadScreenSaveAction(
    private val ctx: Context,
    private val strings: Strings,
    private val uri: Uri,
    private val downloaded: Pair<AttachmentMeta, File>
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // When openOutputStream returns null, the copy is skipped, but the toast below still
            // runs.
            ctx.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(
                    downloaded.second).use {
                    it.copyTo(out)
                }
            }
        }
        // Runs after withContext returns, back on the caller's dispatcher.
        Toast.makeText(ctx,
            strings.savedOk,
            Toast.LENGTH_SHORT).show()
    }
}
