/*
 * Plain JUnit checks, without Robolectric or a server, of HtmlMail.htmlToText, replyInit and
 * forwardInit, fed from one fixed account and a message built by msg. Each expected string is
 * exact, so a change in spacing, prefixes or quoting breaks these tests.
 */
package com.peltalio.app

import com.peltalio.app.core.HtmlMail
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules reading and replying rest on: HTML to text, quoting, Re:/Fwd: and who a reply goes to. */
class ReadComposeRulesTest {
    /**
     * The account whose own address reply-all must leave out.
     */
    private val me = Account("a", "ana@example.org", "Ana", "ana@example.org", "h", 1, SecType.NONE, "h", 1, SecType.NONE, listOf(Identity("Ana", "ana@example.org")))

    /**
     * Every test message has the same Message-ID, sender and id; only the subject, To, Cc and
     * Reply-To vary.
     */
    private fun msg(subject: String, to: String = "ana@example.org", cc: String = "", replyTo: String = "") = MsgBody(
        MsgHeader(7, 1, "<m1@example.org>", "Sara", "sara@example.org", to, subject, 0, false, false, false, false, 0),
        cc, "", replyTo, "", "", emptyList(),
    )

    @Test
    fun htmlBecomesReadableText() {
        val html = "<html><head><title>T</title><style>p{color:red}</style></head><body><!-- x -->" +
            "<p>Hello&nbsp;<b>Ana</b></p><ul><li>one</li><li>two &amp; three</li></ul>a<br/>b &#1587;&#x644;&zwnj;ام</body></html>"
        // Head, style and comment are dropped, nbsp becomes a space, each li a bullet line, br a
        // newline, and decimal, hex and named entities become characters, with zwnj as U+200C.
        assertEquals("Hello Ana\n• one\n• two & three\na\nb سل\u200Cام", HtmlMail.htmlToText(html))
    }

    @Test
    fun replyQuotesTheTextAndThreadsOnTheMessageId() {
        val r = replyInit(me, msg("Plans"), "line one\nline two", all = false)
        assertEquals("sara@example.org", r.to)
        assertEquals("", r.cc)
        assertEquals("Re: Plans", r.subject)
        // Two empty lines for the new text, then a line naming the sender, then each original line
        // prefixed with "> ".
        assertEquals("\n\nSara <sara@example.org>:\n> line one\n> line two", r.body)
        assertEquals("<m1@example.org>", r.inReplyTo)
        assertEquals("<m1@example.org>", r.references)
        // No second prefix; Reply-To wins over From.
        assertEquals("Re: Plans", replyInit(me, msg("Re: Plans"), "", all = false).subject)
        assertEquals("list@example.org", replyInit(me, msg("x", replyTo = "list@example.org"), "", all = false).to)
    }

    @Test
    fun replyAllCopiesEveryoneButThisAccountAndTheSender() {
        // ANA in capitals must still be recognised as this account, and the sender, present in To,
        // is not also copied into Cc.
        val r = replyInit(me, msg("Plans", to = "Ana <ANA@example.org>, Bob <bob@example.org>, sara@example.org", cc = "Cy <cy@example.org>"), "", all = true)
        assertEquals("sara@example.org", r.to)
        assertEquals("Bob <bob@example.org>, Cy <cy@example.org>", r.cc)
    }

    @Test
    fun forwardStartsEmptyWithFwdAndTheForwardedBlock() {
        val en = Strings(Lang.EN)
        val f = forwardInit(me, msg("Plans"), "hello", en)
        assertEquals("", f.to)
        assertEquals("Fwd: Plans", f.subject)
        // Forward quotes the text like a reply but after a block of the original's From, Subject
        // and To headers.
        assertEquals("\n\n${en.quotedForward}\nFrom: Sara <sara@example.org>\nSubject: Plans\nTo: ana@example.org\n\n> hello", f.body)
        assertEquals("", f.inReplyTo)
        // An existing Fwd: prefix is not doubled.
        assertEquals("Fwd: Plans", forwardInit(me, msg("Fwd: Plans"), "", en).subject)
    }
}
