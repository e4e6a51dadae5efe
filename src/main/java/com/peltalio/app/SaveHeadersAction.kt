/*
 * Persists a folder's headers to Cache under the account id and folder path.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class SaveHeadersAction(
    private val ctx: Context,
    private val account: Account,
    private val folder: FolderInfo,
    private val headers: SnapshotStateList<MsgHeader>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // toList hands Cache a plain list built from the snapshot list's contents at this moment.
        Cache.saveHeaders(ctx, account.id, folder.path, headers.toList())
    }
}
