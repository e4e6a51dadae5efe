/*
 * Writes the folder's headers to Cache, keyed by account id and folder path, just as the saving
 * action does.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class RefreshHeadersAction(
    private val ctx: Context,
    private val account: Account,
    private val folder: FolderInfo,
    private val headers: SnapshotStateList<MsgHeader>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // toList passes a plain list taken from the snapshot state when this runs.
        Cache.saveHeaders(ctx, account.id, folder.path, headers.toList())
    }
}
