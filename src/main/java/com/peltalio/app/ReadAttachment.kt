/*
 * Loads a content Uri into an OutAttachment, taking the MIME type and display name from the
 * resolver or falling back to defaults; any thrown error makes it return null.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal suspend fun readAttachment(context: Context, uri: Uri): OutAttachment? = runCatching {
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    var name = "file"
    context.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (ni >= 0 && c.moveToFirst()) name = c.getString(ni) ?: name
    }
    // A null stream gives an empty byte array rather than null.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    OutAttachment(name, mime, bytes)
}.getOrNull()
