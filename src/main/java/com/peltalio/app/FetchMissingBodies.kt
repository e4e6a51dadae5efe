/*
 * Goes through the headers in order and adds to the shared warmedUids set every UID whose body
 * ends up cached, whether it was loaded from the cache or newly fetched. It must run as an
 * extension on a CoroutineScope, because it checks that scope's isActive to stop early.
 */
package com.peltalio.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Warms the body cache for the given headers: bodies already cached are loaded,
 * missing ones are fetched and saved, with a short pause after each fetch.
 */
internal class FetchMissingBodies(
    private val targets: List<MsgHeader>,
    private val ctx: Context,
    private val account: Account,
    private val folder: FolderInfo,
    private val warmedUids: MutableSet<Long>,
    private val pw: String
) {
    suspend fun CoroutineScope.fetchMissing() {
        for (h in targets) {
            // Cancellation is checked once per header, so it takes effect between items and never
            // partway through a fetch.
            if (!isActive) break
            if (Cache.hasBody(ctx, account.id, folder.path, h.uidValidity, h.uid)) {
                Cache.loadBody(ctx, account.id, folder.path, h.uidValidity, h.uid)
                warmedUids.add(h.uid)
                continue
            }
            // Fetch failures are ignored; the next header is tried after the pause.
            runCatching {
                val b =
                    MailEngine.fetchBody(account, pw, folder.path, h.uid, false)
                Cache.saveBody(ctx, account.id, folder.path, b)
                warmedUids.add(h.uid)
            }
            // Cached headers skip this pause through continue, so only fetch attempts are spaced
            // out.
            delay(60)
        }
    }
}
