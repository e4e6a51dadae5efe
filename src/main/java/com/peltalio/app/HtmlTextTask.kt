/*
 * Suspending task that returns body.text passed through HtmlMail.htmlToText.
 */
package com.peltalio.app

import com.peltalio.app.core.HtmlMail

class HtmlTextTask(private val body: MsgBody) : suspend () -> String {
    override suspend fun invoke(): String = HtmlMail.htmlToText(body.text)
}
