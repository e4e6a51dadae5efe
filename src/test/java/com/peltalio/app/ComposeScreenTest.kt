/*
 * Drives MainActivity's composer under Robolectric and judges each outcome by the in-process mail
 * server's folders and the latest toast, not by the screen alone. Every test first calls
 * startComposer, which stores the sending account with an identity, creates the recipient and the
 * Drafts and Trash folders, marks the intro done and opens the composer. Later steps pick fields
 * and top-bar buttons by their index among nodes with set-text or click actions, so those indexes
 * depend on the composer's node order. All waiting goes through until, which polls the compose
 * rule for up to 20 seconds.
 */
package com.peltalio.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import jakarta.mail.Multipart
import java.net.ServerSocket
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

/** Writing, sending and drafts, from the message list of MainActivity against an in-process mail server. */
@RunWith(RobolectricTestRunner::class)
class ComposeScreenTest {
    /**
     * Order 0 makes this the outer rule, so the server is up before the compose rule starts and
     * stays up until after it ends.
     */
    @get:Rule(order = 0) val mail = MailServer()
    // Coroutines of the screens resume on the test's main thread, as they do on Android's main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val ui = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter, so the context is fetched from MailServer on each use rather than fixed when the
     * test object is built.
     */
    private val ctx: Context get() = MailServer.context()
    /**
     * Nodes are found by these FA strings, so the tests rely on the app showing its FA strings
     * when no language is saved.
     */
    private val fa = Strings(Lang.FA)
    private val ana = "ana@example.org"
    private val bob = "bob@example.org"
    /**
     * Set only by startComposer; close checks isInitialized so a test that fails before launching
     * doesn't throw again in teardown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Ana (with a signature, Drafts and Trash) and Bob on the server, and the composer opened from Ana's list. */
    private fun startComposer(change: (Account) -> Account = { it }) {
        // The identity's third value is the signature that the draft test expects under an empty
        // body.
        val acc = mail.account(ana).let { it.copy(identities = listOf(Identity("Ana", ana, "Ana from Example"))) }
        // change lets a test alter the account before it is stored, as the failing-send test does
        // with smtpPort; "secret" is the password the server accepts.
        Store.addOrUpdateAccount(ctx, change(acc), "secret")
        mail.account(bob)
        // Without these folders count reports 0, so the draft assertions would have nothing to
        // count.
        listOf("Drafts", "Trash").forEach { mail.greenMail.managers.imapHostManager.createMailbox(user(ana), it) }
        // commit writes synchronously, so the flag is on disk before the activity reads it at
        // launch.
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { shows(fa.compose) }
        tap(fa.compose)
        until { shows(fa.newMessage) }
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun user(email: String) = mail.greenMail.userManager.getUserByEmail(email)
    private fun folder(email: String, name: String) = mail.greenMail.managers.imapHostManager.getFolder(user(email), name)
    private fun count(email: String, name: String) = folder(email, name)?.messageCount ?: 0
    /**
     * Polls for up to 20,000 ms and fails the test if cond never turns true.
     */
    private fun until(cond: () -> Boolean) = ui.waitUntil(20_000) { cond() }
    /**
     * substring = true lets a label match inside longer text, as with the "• 9 B" attachment row.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** A tap as accessibility services make it, so the assistant's orb over the screen's corner can't take it. */
    private fun tap(text: String) { ui.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick); ui.waitForIdle() }
    /** The composer's top bar: 0 back, 1 attach, 2 send. */
    private fun bar(i: Int) { ui.onAllNodes(hasClickAction())[i].performClick(); ui.waitForIdle() }
    /** Fields: To, Subject, Body. */
    private fun type(i: Int, text: String) { ui.onAllNodes(hasSetTextAction())[i].performTextReplacement(text); ui.waitForIdle() }
    private fun fieldText(i: Int) = ui.onAllNodes(hasSetTextAction())[i].fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun sentMessageArrivesWithItsAttachmentsAndSitsInSent() {
        startComposer()
        // performTextReplacement replaces the whole field, so the signature the composer puts in
        // the body is overwritten here.
        type(0, bob); type(1, "Budget"); type(2, "Numbers attached")
        // Three documents the user picks.
        val docs = listOf("one", "second", "the third").map { t -> Uri.parse("content://documents/$t").also { shadowOf(ctx.contentResolver).registerInputStream(it, t.byteInputStream()) } }
        bar(1)
        scenario.onActivity { a ->
            val req = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            // One ClipData carrying all three URIs, as a multi-select picker returns them.
            val clip = ClipData.newRawUri("", docs[0]).apply { docs.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        // Sizes are the byte lengths of the registered contents: "the third" is 9 bytes, "second"
        // 6 and "one" 3.
        until { shows("• 9 B") }
        // The third one is taken off again by its row's close box.
        val row = ui.onAllNodesWithText("• 9 B", substring = true)[0].fetchSemanticsNode().boundsInRoot
        // The close box is taken as the clickable node whose vertical center lies within the row
        // and which sits wholly on its left or right side, so either layout direction matches.
        val close = ui.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { n ->
            n.boundsInRoot.center.y in row.top..row.bottom && (n.boundsInRoot.right <= row.left + 1 || n.boundsInRoot.left >= row.right - 1)
        }
        ui.onAllNodes(hasClickAction())[close].performClick(); ui.waitForIdle()
        // Only the 9-byte row is gone; the other two remain.
        assertTrue(!shows("• 9 B") && shows("• 6 B") && shows("• 3 B"))

        bar(2)
        // Delivery and the Sent copy happen separately, so both are awaited.
        until { count(bob, "INBOX") == 1 && count(ana, "Sent") == 1 }
        val got = folder(bob, "INBOX")!!.messages.single().mimeMessage
        assertEquals("Budget", got.subject)
        val parts = got.content as Multipart
        // The body part plus the two remaining attachments.
        assertEquals(3, parts.count)
        // Only the start is checked, so text the app adds after the typed body does not fail it.
        assertTrue((parts.getBodyPart(0).content as String).startsWith("Numbers attached"))
        // Attachments keep the order they were picked in.
        assertArrayEquals("one".toByteArray(), parts.getBodyPart(1).inputStream.readBytes())
        assertArrayEquals("second".toByteArray(), parts.getBodyPart(2).inputStream.readBytes())
        // The toast can come after delivery, so it is awaited too.
        until { toast() == fa.sentOk }
    }

    @Test
    fun emptyToShowsTheToastAndSendsNothing() {
        startComposer()
        type(1, "Nobody")
        bar(2)
        // Read right after the tap: the refusal toast is the To label itself.
        assertEquals(fa.to, toast())
        // Gives a send that should not happen time to reach the server before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(0, count(bob, "INBOX"))
        assertTrue(shows(fa.newMessage))
    }

    @Test
    fun leavingWithTextSavesADraftThatOpensFilledAndIsRemovedWhenSent() {
        startComposer()
        // The identity's signature is put under an empty body.
        assertEquals("\n-- \nAna from Example", fieldText(2))
        // The body is retyped with one copy of the signature, so the reopened draft can show
        // whether another was added.
        type(0, bob); type(1, "Later"); type(2, "Half done\n\n-- \nAna from Example")
        // Leaving a composer that holds text is what saves the draft.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { count(ana, "Drafts") == 1 && !shows(fa.newMessage) }
        assertEquals(fa.draftSaved, toast())

        // After recreation the draft must be reached through the folders menu and the Drafts list,
        // not the composer's own state.
        scenario.recreate()
        until { shows(fa.compose) }
        ui.onNode(hasContentDescription(fa.folders)).performClick()
        until { shows(fa.drafts) }
        tap(fa.drafts)
        until { shows("Later") }
        tap("Later")
        until { shows(fa.newMessage) }
        assertEquals(bob, fieldText(0))
        assertEquals("Later", fieldText(1))
        // A signature already in the body is not added twice.
        assertTrue(fieldText(2).startsWith("Half done") && fieldText(2).split("Ana from Example").size == 2)
        bar(2)
        // Sending the reopened draft also removes it from Drafts.
        until { count(bob, "INBOX") == 1 && count(ana, "Drafts") == 0 }
    }

    @Test
    fun failedSendKeepsTheMessageAsADraft() {
        // An SMTP port nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        // The port was free and its socket closed, so the send fails to connect.
        startComposer { it.copy(smtpPort = closed) }
        type(0, bob); type(1, "Offline")
        bar(2)
        // On failure the composer closes and the message lands in Drafts.
        until { count(ana, "Drafts") == 1 && !shows(fa.newMessage) }
        assertEquals("Offline", folder(ana, "Drafts")!!.messages.single().mimeMessage.subject)
        assertEquals(fa.sendFailed, toast())
        assertEquals(0, count(bob, "INBOX"))
    }
}
