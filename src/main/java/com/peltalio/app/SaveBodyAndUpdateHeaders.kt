/*
 * Stores a freshly fetched body in the cache, then marks that message's cached header as seen.
 */
package com.peltalio.app

import android.content.Context

internal suspend fun saveBodyAndUpdateHeaders(
    ctx: Context, account: Account, folder: FolderInfo,
    fresh: MsgBody, header: MsgHeader,
): Result<Unit> {
    // This call sits outside the try, so an exception here is thrown to the caller rather than
    // returned as a failure Result.
    Cache.saveBody(ctx, account.id, folder.path, fresh)
    return try {
        val hs = Cache.loadHeaders(ctx, account.id, folder.path)
        // Only the entry matching the header's uid is replaced.
        Cache.saveHeaders(
            ctx, account.id, folder.path,
            hs.map { if (it.uid == header.uid) it.copy(seen = true) else it },
        )
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
