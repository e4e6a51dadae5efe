/*
 * Reads the stored password and asks the mail engine for the quota. Any exception, including one
 * from the password lookup, yields null.
 */
package com.peltalio.app

import android.content.Context

/**
 * Fetches the server storage quota for [account] using the stored password
 * read from [ctx]. Returns null when any error occurs.
 */
class QuotaLoader(private val account: Account, private val ctx: Context) {
    suspend fun load(): QuotaInfo? = runCatching { MailEngine.quota(account, Store.passwordOf(ctx, account.id)) }.getOrNull()
}
