/*
 * Reads the cached headers for one account and folder from Cache, passing its result straight
 * through (an empty list when none are cached).
 */
package com.peltalio.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class LoadCachedHeaders(
    private val ctx: Context,
    private val account: Account,
    private val folder: FolderInfo,
) {
    suspend operator fun CoroutineScope.invoke(): List<MsgHeader> =
        Cache.loadHeaders(ctx, account.id, folder.path)
}
