/*
 * Fetches a page of headers for one folder from MailEngine.
 */
package com.peltalio.app

import kotlinx.coroutines.CoroutineScope

internal class FetchHeadersPage(
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
) {
    /**
     * Any exception from the fetch is caught and becomes null, so callers see failure only as
     * null.
     */
    suspend operator fun CoroutineScope.invoke(): Pair<List<MsgHeader>, Int>? =
        runCatching { MailEngine.fetchHeadersPage(account, pw, folder.path, 40) }.getOrNull()
}
