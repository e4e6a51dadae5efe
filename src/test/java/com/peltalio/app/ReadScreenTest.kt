/*
 * Launches MainActivity under Robolectric against the in-process mail server, delivers a message
 * with the subject Plans, opens it from the list and checks what the reader does: to the screen,
 * to the server's folders, to stored settings and in the intents it starts. Each test calls start
 * first; it seeds mail before launch, and open returns only once the reader's reply label shows.
 * The shown HTML is read from the Robolectric shadow of the WebView, and attachment hand-offs from
 * the queues of activities started through the activity's shadow.
 */
package com.peltalio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View as AView
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.icegreen.greenmail.store.MailFolder
import com.peltalio.stubs.StubServer
import com.peltalio.stubs.TranslateStub
import jakarta.activation.DataHandler
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The reader, opened from the message list of MainActivity against an in-process mail server. */
@RunWith(RobolectricTestRunner::class)
class ReadScreenTest {
    /**
     * Order 0 keeps the mail server outermost, up before the Compose rule and torn down after it.
     */
    @get:Rule(order = 0) val mail = MailServer()
    // Coroutines of the screens resume on the test's main thread, as they do on Android's main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val ui = createEmptyComposeRule(StandardTestDispatcher())

    private val ctx: Context get() = MailServer.context()
    private val fa = Strings(Lang.FA)
    private val ana = "ana@example.org"
    /**
     * 3000 bytes generated by a fixed rule, so the saved file can be compared byte for byte.
     */
    private val pdf = ByteArray(3000) { (it * 7).toByte() }
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Ana's account, the server's usual folders, mail from [others], and a message from Sara (HTML, a PDF and a text file) opened. */
    private fun start(html: Boolean = true, cc: String? = null, others: List<String> = emptyList()) {
        mail.stored(ana)
        // Creates Trash and Archive so deleting and archiving have target folders.
        listOf("Trash", "Archive").forEach { mail.greenMail.managers.imapHostManager.createMailbox(user(), it) }
        others.forEach { deliver(it, it.substringBefore("@")) { setText("x") } }
        deliver("Sara <sara@example.org>", "Plans") {
            cc?.let { setRecipients(Message.RecipientType.CC, it) }
            // Without HTML the body is two plain lines, which the translate and reply tests read
            // back.
            if (!html) setText("Hello\nWorld") else setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setContent("<html><body><p>Quarterly <b>numbers</b></p></body></html>", "text/html; charset=utf-8") })
                addBodyPart(part("report.pdf", pdf, "application/pdf"))
                addBodyPart(part("notes.txt", "see you".toByteArray(), "text/plain"))
            })
        }
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        open("Plans")
    }

    /**
     * The content lambda runs before saveChanges, so the headers and parts it sets are in the
     * delivered message.
     */
    private fun deliver(from: String, subject: String, content: MimeMessage.() -> Unit) = user().deliver(MimeMessage(null as jakarta.mail.Session?).apply {
        setFrom(from); setRecipients(Message.RecipientType.TO, ana); this.subject = subject; content(); saveChanges()
    })

    private fun part(name: String, bytes: ByteArray, type: String) = MimeBodyPart().apply {
        // ByteArrayDataSource carries the exact bytes and MIME type, which the save test later
        // compares.
        dataHandler = DataHandler(ByteArrayDataSource(bytes, type)); fileName = name; disposition = Part.ATTACHMENT
    }

    /**
     * Waits for the row, taps it, then waits for the reply label, which is how an open reader is
     * recognised.
     */
    private fun open(subject: String) { until { shows(subject) }; tap(subject); until { shows(fa.reply) } }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun user() = mail.greenMail.userManager.getUserByEmail(ana)
    private fun folder(name: String): MailFolder? = mail.greenMail.managers.imapHostManager.getFolder(user(), name)
    /**
     * A folder that does not exist counts as zero messages.
     */
    private fun count(name: String) = folder(name)?.messageCount ?: 0
    private fun until(cond: () -> Boolean) = ui.waitUntil(20_000) { cond() }
    /**
     * Substring matching, so a text inside a larger node, such as the two body lines, still
     * counts.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** A tap as accessibility services make it, so the assistant's orb over the screen's corner can't take it. */
    private fun tap(text: String) { ui.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick); ui.waitForIdle() }
    /** The reader's top bar: 0 back, 1 star, 2 delete, 3 more. */
    private fun bar(i: Int) { ui.onAllNodes(hasClickAction())[i].performClick(); ui.waitForIdle() }
    /**
     * The current text of the i-th editable field in tree order.
     */
    private fun fieldText(i: Int) = ui.onAllNodes(hasSetTextAction())[i].fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Depth-first search of the view tree for the first WebView, or null when none exists.
     */
    private fun webView(v: AView): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
    private fun shownHtml(): String? {
        var html: String? = null
        // onActivity runs the block on the main thread and returns after it, so html is set before
        // it is returned; it stays null without a WebView or a loaded page.
        scenario.onActivity { a -> html = webView(a.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } }
        return html
    }

    @Test
    fun htmlMessageWithTwoAttachmentsShowsItsBodyAndIsSeenOnTheServer() {
        start()
        // The HTML part reaches the WebView unchanged, tags included.
        until { shownHtml()?.contains("Quarterly <b>numbers</b>") == true }
        assertTrue(shows("report.pdf") && shows("notes.txt"))
        // Opening the message is enough to set SEEN on the server.
        until { folder("INBOX")!!.messages.single().isSet(Flags.Flag.SEEN) }
    }

    @Test
    fun starDeleteMoveAndSpamReachTheServerAndSpamBlocksTheSender() {
        start(others = listOf("spam@bad.example", "old@example.org"))
        bar(1)
        until { folder("INBOX")!!.messages.single { it.mimeMessage.subject == "Plans" }.isSet(Flags.Flag.FLAGGED) }
        // More, then Move to, then Archive; the reader closes afterwards, so the reply label
        // disappears.
        bar(3); tap(fa.moveTo); tap(fa.archive)
        until { count("Archive") == 1 && count("INBOX") == 2 && !shows(fa.reply) }
        // Back in the list: the next one goes to Spam, and its sender is blocked; the last one is deleted.
        open("spam")
        bar(3); tap(fa.markSpam)
        until { count("Junk") == 1 && count("INBOX") == 1 && !shows(fa.reply) }
        // Spam marking stores the sender as its bare address, without a display name.
        assertEquals(listOf("spam@bad.example"), Store.loadSettings(ctx).blockedSenders)
        open("old")
        // The delete button of the top bar moves the message to Trash.
        bar(2)
        until { count("Trash") == 1 && count("INBOX") == 0 }
    }

    @Test
    fun attachmentOpensInAViewerAndSavesToTheChosenDocumentWithTheSameBytes() {
        start()
        // Open hands the downloaded file to a viewer through the app's file provider.
        tap("notes.txt")
        until { shows(fa.open) }
        tap(fa.open)
        scenario.onActivity { a ->
            val view = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals("text/plain", view.type)
            // The file is handed over through a content URI whose authority is the package name
            // followed by .files.
            assertEquals("content://${a.packageName}.files", "${view.data?.scheme}://${view.data?.authority}")
        }
        tap("report.pdf")
        until { shows(fa.saveAs) }
        tap(fa.saveAs)
        // The document the user picks, as the picker hands it back.
        val chosen = Uri.parse("content://documents/chosen.pdf")
        val out = ByteArrayOutputStream()
        // Makes opening an output stream on the chosen URI write into out, so the saved bytes can
        // be read back.
        shadowOf(ctx.contentResolver).registerOutputStream(chosen, out)
        scenario.onActivity { a ->
            val req = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
            assertEquals("report.pdf", req.intent.getStringExtra(Intent.EXTRA_TITLE))
            // Returns the chosen URI to the activity as a successful picker result.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(chosen))
        }
        until { ShadowToast.getTextOfLatestToast() == fa.savedOk }
        // The saved file equals the attachment byte for byte.
        assertArrayEquals(pdf, out.toByteArray())
    }

    @Test
    fun translateShowsTheStandInsTextAndOriginalBringsItBack() {
        // The translation host is answered by the local stub, which is stopped in finally even if
        // the test fails.
        val stubs = StubServer().register(TranslateStub.HOST, TranslateStub).start()
        try {
            start(html = false)
            assertTrue(shows("Hello\nWorld"))
            tap(fa.translate)
            // The expected text prefixes each line separately, and the original text is no longer
            // shown.
            until { shows("[fa] Hello\n[fa] World") }
            assertTrue(!shows("Hello\nWorld"))
            tap(fa.showOriginal)
            assertTrue(shows("Hello\nWorld") && !shows("[fa] Hello"))
        } finally { stubs.stop() }
    }

    @Test
    fun replyReplyAllAndForwardOpenTheComposerPrefilled() {
        start(html = false, cc = "Bob <bob@example.org>")
        // Composer fields: To, Cc and Bcc while a Cc is prefilled, Subject, Body.
        tap(fa.reply)
        until { shows(fa.newMessage) }
        // Reply fills only To from the sender, so Subject and Body are the second and third
        // fields.
        assertEquals("sara@example.org", fieldText(0))
        assertEquals("Re: Plans", fieldText(1))
        assertTrue(fieldText(2).endsWith("> Hello\n> World"))
        // Back closes the composer and returns to the reader.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shows(fa.replyAll) }

        tap(fa.replyAll)
        until { shows(fa.newMessage) }
        assertEquals("sara@example.org", fieldText(0))
        // Reply-all prefills the original Cc, so Bcc also shows and Subject moves to the fourth
        // field.
        assertEquals("Bob <bob@example.org>", fieldText(1))
        assertEquals("Re: Plans", fieldText(3))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shows(fa.forward) }

        tap(fa.forward)
        until { shows(fa.newMessage) }
        // Forward leaves To empty and the block of the original's headers is in the body.
        assertEquals("", fieldText(0))
        assertEquals("Fwd: Plans", fieldText(1))
        assertTrue(fieldText(2).contains(fa.quotedForward))
    }
}
