/*
 * Marks one message as seen on the server, then rewrites the cached header list for its folder so
 * that the same uid shows as seen.
 */
package com.peltalio.app

import android.content.Context

// mark read + headers cache update
internal suspend fun markReadAndUpdateHeaders(
    account: Account, pw: String, folder: FolderInfo, header: MsgHeader, ctx: Context,
): Result<Unit> {
    // Any server failure is discarded here, so the cache is still updated and the returned Result
    // reflects only the cache work.
    runCatching {
        MailEngine.setFlag(
            account, pw, folder.path, header.uid,
            javax.mail.Flags.Flag.SEEN, true,
        )
    }
    // Headers with other uids are kept unchanged.
    return try {
        val hs = Cache.loadHeaders(ctx, account.id, folder.path)
        Cache.saveHeaders(
            ctx, account.id, folder.path,
            hs.map { if (it.uid == header.uid) it.copy(seen = true) else it },
        )
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
