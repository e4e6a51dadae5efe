/*
 * Loads each picked URI on the IO dispatcher and appends the usable results, in the given order,
 * to a Compose snapshot list.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keep only successfully loaded, non-empty parts. */
suspend fun addAttachments(
    uris: List<Uri>,
    attachments: SnapshotStateList<OutAttachment>,
    ctx: Context,
) {
    for (uri in uris) {
        // URIs are loaded one after another, so a slow source delays every later one.
        val a = withContext(Dispatchers.IO) { readAttachment(ctx, uri) }
        if (a != null && a.bytes.isNotEmpty()) attachments.add(a)
    }
}
