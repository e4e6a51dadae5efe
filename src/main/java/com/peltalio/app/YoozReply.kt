/*
 * Wraps YoozAi.ask in runCatching, so any thrown exception becomes a failed Result instead of
 * propagating.
 */
package com.peltalio.app

import android.content.Context

suspend fun yoozReply(
    ctx: Context,
    query: String,
    emailContext: String,
    mailbox: String,
    mailboxPassword: String,
): Result<String> = runCatching { YoozAi.ask(ctx, query, emailContext, mailbox, mailboxPassword) }
