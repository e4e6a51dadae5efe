/*
 * Drives MainActivity under Robolectric against the in-process mail server and checks the message
 * list, its filters, paging, refresh, row actions, drawer, account switcher and search. Each test
 * first seeds accounts and messages straight into server folders and only then calls start,
 * because the list is filled from what exists when the activity comes up. Results are read from
 * two sides: the Compose semantics tree for what the screen shows, and the server's folders or the
 * header cache for what reached them. Every wait goes through until, which polls for up to 20
 * seconds, because results arrive asynchronously.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import com.icegreen.greenmail.store.MailFolder
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message list, its drawer, account switcher, row actions and search, from MainActivity against a local mail server. */
@RunWith(RobolectricTestRunner::class)
class MessageListTest {
    /**
     * Order 0 makes this the outer rule, so the mail server is up before the Compose rule starts
     * and is torn down only after it.
     */
    @get:Rule(order = 0) val mail = MailServer()
    /**
     * An empty rule launches no activity of its own; each test launches MainActivity through
     * ActivityScenario in start.
     */
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * A getter, so each use asks MailServer for the context again instead of caching one from
     * construction.
     */
    private val ctx: Context get() = MailServer.context()
    /**
     * Labels are matched in Persian, the language the UI is expected to show in these tests.
     */
    private val fa = Strings(Lang.FA)
    private val ana = "ana@example.org"
    private val bob = "bob@example.org"
    /**
     * Set only by start; close checks isInitialized because a test that fails before launching
     * never assigns it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun start() {
        // commit rather than apply writes the flag synchronously, so it is on disk before the
        // activity launched next reads the preferences.
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
    }

    /**
     * Returns the named folder of the user with that address, creating it when getFolder finds
     * none; rowActionsReachTheServer calls it only to make Trash exist.
     */
    private fun box(email: String, name: String): MailFolder {
        val u = mail.greenMail.userManager.getUserByEmail(email)
        val m = mail.greenMail.managers.imapHostManager
        return m.getFolder(u, name) ?: m.createMailbox(u, name)
    }

    /** A message straight into a folder of the server. */
    private fun put(to: String, subject: String, folder: String = "INBOX", seen: Boolean = false, body: String = "Hello",
                    from: String = "Sara <sara@example.org>", attach: Boolean = false) {
        // A null session is enough because the message is only built and appended to a folder,
        // never sent.
        val msg = MimeMessage(null as Session?).apply {
            setFrom(from); setRecipients(Message.RecipientType.TO, to); this.subject = subject; sentDate = Date()
            // With attach set, the body becomes a multipart of the text plus a small text/plain
            // part marked as an attachment named a.txt; otherwise the message is a single text
            // part.
            if (!attach) setText(body) else setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText(body) })
                addBodyPart(MimeBodyPart().apply { setContent("x", "text/plain"); fileName = "a.txt"; disposition = Part.ATTACHMENT })
            })
            // saveChanges updates the headers from the content just set, before the message is
            // stored.
            saveChanges()
        }
        // Unread messages are appended with an empty flag set; only seen adds SEEN.
        box(to, folder).appendMessage(msg, if (seen) Flags(Flags.Flag.SEEN) else Flags(), Date())
    }

    /**
     * Counts only messages not flagged as deleted, so a message that is flagged but not yet
     * expunged no longer counts in its folder.
     */
    private fun onServer(to: String, folder: String) = box(to, folder).nonDeletedMessages
    private fun subjectsOn(to: String, folder: String) = onServer(to, folder).map { it.mimeMessage.subject }
    /**
     * Exact, whole-text matching; fetchSemanticsNodes returns an empty list instead of failing, so
     * this can be used both positively and negatively.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) = ui.waitUntil(20_000) { cond() }
    /**
     * Taps the first match and waits for the UI to settle, so the next lookup sees the updated
     * tree.
     */
    private fun tap(text: String) { ui.onAllNodesWithText(text).onFirst().performClick(); ui.waitForIdle() }
    /**
     * For labels that show more than once, where the intended node is the last in tree order.
     */
    private fun tapLast(text: String) { ui.onAllNodesWithText(text).onLast().performClick(); ui.waitForIdle() }
    /**
     * onNode fails unless exactly one node has this content description.
     */
    private fun tapDesc(desc: String) { ui.onNode(hasContentDescription(desc)).performClick(); ui.waitForIdle() }
    /**
     * Counts every node described as unread, so the result is the number of unread rows on screen.
     */
    private fun unreadMarks() = ui.onAllNodesWithContentDescription(fa.unread).fetchSemanticsNodes().size
    /**
     * Vertical position in root coordinates; a smaller value means the row is drawn higher on the
     * screen.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Long-presses the row whose text is the subject, then taps the first node carrying the
     * action's label.
     */
    private fun rowAction(subject: String, action: String) {
        ui.onNodeWithText(subject).performTouchInput { longClick() }
        ui.waitForIdle()
        tap(action)
    }

    @Test
    fun listShowsCachedHeadersThenTheServersNewestFirstWithUnreadMarks() {
        val acc = mail.stored(ana)
        // The server refuses the stored password for now, so only the cache can fill the list.
        mail.greenMail.setUser(ana, ana, "other")
        put(ana, "First", seen = true)
        put(ana, "Second")
        put(ana, "Third")
        // The two cached headers differ only in their ids, subjects and one boolean, and exactly
        // one unread mark is expected for them.
        Cache.saveHeaders(ctx, acc.id, "INBOX", listOf(
            MsgHeader(9, 1, "", "Old", "old@example.org", "", "Cached one", 1L, false, false, false, false, 10),
            MsgHeader(8, 1, "", "Old", "old@example.org", "", "Cached two", 1L, true, false, false, false, 10)))
        start()
        until { shows("Cached one") }
        assertTrue(shows("Cached two"))
        assertEquals(1, unreadMarks())

        // Restoring the password and recreating the activity lets the next load reach the server.
        mail.greenMail.setUser(ana, ana, "secret")
        scenario.recreate()
        // Waits until the server's rows have replaced the cached ones, not merely been added to
        // them.
        until { shows("Third") && !shows("Cached one") }
        // First was put first and Third last, so newest first means Third sits highest.
        assertTrue(top("Third") < top("Second") && top("Second") < top("First"))
        // First was appended as seen, leaving Second and Third unread.
        assertEquals(2, unreadMarks())
        // The cache now holds exactly the server's three headers, newest first, with both cached
        // entries gone.
        assertEquals(listOf("Third", "Second", "First"), Cache.loadHeaders(ctx, acc.id, "INBOX").map { it.subject })
    }

    @Test
    fun filtersNarrowTheList() {
        mail.stored(ana)
        put(ana, "Read plain", seen = true)
        put(ana, "Unread plain")
        put(ana, "Read attached", seen = true, attach = true)
        start()
        until { shows("Read attached") }
        tap(fa.filterUnread)
        assertTrue(shows("Unread plain") && !shows("Read plain") && !shows("Read attached"))
        tap(fa.filterAttach)
        // The read attached message shows while Unread plain does not, so the attachment filter
        // replaces the unread one instead of combining with it.
        assertTrue(shows("Read attached") && !shows("Read plain") && !shows("Unread plain"))
        tap(fa.filterAll)
        assertTrue(shows("Read plain") && shows("Unread plain") && shows("Read attached"))
    }

    @Test
    fun olderPageLoadsBelowTheFirst() {
        val acc = mail.stored(ana)
        (1..45).forEach { put(ana, "Msg $it") }
        start()
        until { shows("Msg 45") }
        // The first load caches 40 headers of the 45, so one page holds 40.
        until { Cache.loadHeaders(ctx, acc.id, "INBOX").size == 40 }
        val list = ui.onNode(hasScrollToIndexAction())
        // The load-more row lies below 40 rows, outside the viewport, so the list is scrolled to
        // it before the tap.
        list.performScrollToNode(hasText(fa.loadMore))
        tap(fa.loadMore)
        until { Cache.loadHeaders(ctx, acc.id, "INBOX").size == 45 }
        // performScrollToNode fails when no row matches, so this also checks that the oldest
        // message is now in the list.
        list.performScrollToNode(hasText("Msg 1"))
        assertEquals((45 downTo 1).map { "Msg $it" }, Cache.loadHeaders(ctx, acc.id, "INBOX").map { it.subject })
    }

    @Test
    fun pullToRefreshBringsANewMessage() {
        mail.stored(ana)
        put(ana, "Earlier")
        start()
        until { shows("Earlier") }
        put(ana, "Just arrived")
        ui.waitForIdle()
        // After the UI settles, the new message is still absent, so the list does not refresh by
        // itself.
        assertFalse(shows("Just arrived"))
        // A downward drag from just inside the list's top edge to its bottom, the pull gesture
        // that makes the list refresh.
        ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 5f, endY = bottom) }
        until { shows("Just arrived") }
    }

    @Test
    fun swipeArchivesARow() {
        mail.stored(ana)
        put(ana, "Keep me")
        put(ana, "Archive me")
        start()
        until { shows("Archive me") }
        ui.onNodeWithText("Archive me").performTouchInput { swipeLeft() }
        until { !shows("Archive me") }
        // Checks the server side: the archived message is in Archive and only the other one is
        // left in INBOX.
        until { subjectsOn(ana, "Archive") == listOf("Archive me") && subjectsOn(ana, "INBOX") == listOf("Keep me") }
        assertTrue(shows("Keep me"))
    }

    @Test
    fun rowActionsReachTheServer() {
        mail.stored(ana)
        // Newest first: the rows acted on first sit on top, inside the small screen.
        listOf("Delete me", "Spam me", "Move me", "Read me", "Star me").forEach { put(ana, it) }
        // Only Trash is created here; Important and Junk are not created by the test.
        box(ana, "Trash")
        start()
        until { shows("Star me") }
        // The star control inside the Star me row, not one from any other row.
        ui.onNode(hasContentDescription(fa.star) and hasAnyAncestor(hasText("Star me"))).performClick()
        rowAction("Read me", fa.markRead)
        rowAction("Move me", fa.moveTo)
        // Move opens a folder choice; waits for the Important entry before tapping it.
        until { shows(fa.important) }
        tap(fa.important)
        rowAction("Spam me", fa.markSpam)
        rowAction("Delete me", fa.delete)
        // Star me and Read me stay in INBOX; the other three have left it.
        until { subjectsOn(ana, "INBOX").size == 2 && subjectsOn(ana, "Trash").isNotEmpty() }
        val inbox = onServer(ana, "INBOX").associateBy { it.mimeMessage.subject }
        // The map is built once, so the poll rereads the flags of those same message objects.
        until { inbox.getValue("Star me").isSet(Flags.Flag.FLAGGED) && inbox.getValue("Read me").isSet(Flags.Flag.SEEN) }
        assertEquals(listOf("Move me"), subjectsOn(ana, "Important"))
        assertEquals(listOf("Spam me"), subjectsOn(ana, "Junk"))
        assertEquals(listOf("Delete me"), subjectsOn(ana, "Trash"))
        // Star me was never marked read, so exactly one unread row is left.
        assertEquals(1, unreadMarks())
    }

    @Test
    fun drawerSwitchesFolderAndAccount() {
        mail.stored(ana)
        mail.stored(bob)
        put(ana, "Ana inbox")
        put(ana, "Ana important", folder = "Important")
        put(bob, "Bob inbox")
        start()
        until { shows("Ana inbox") }
        tapDesc(fa.folders)
        until { shows(fa.important) }
        // The last match is taken because the Important label can appear more than once while the
        // drawer is open.
        tapLast(fa.important)
        until { shows("Ana important") && !shows("Ana inbox") }
        tapDesc(fa.folders)
        // The second account is listed by its address in the drawer; tapping it switches the list
        // to its mail.
        tap(bob)
        until { shows("Bob inbox") && !shows("Ana important") }
    }

    @Test
    fun accountSwitcherSwitchesRemovesManagesAndAdds() {
        mail.stored(ana)
        mail.stored(bob)
        put(ana, "Ana inbox")
        put(bob, "Bob inbox")
        start()
        until { shows("Ana inbox") }
        tapDesc(fa.manageAccounts)
        // In the switcher the second account shows as the text bob.
        tap("bob")
        until { shows("Bob inbox") }
        tapDesc(fa.manageAccounts)
        tap(fa.signOutThisAccount)
        // The first tap opens the confirmation and the last match is its confirm button, which has
        // the same label.
        tapLast(fa.signOutThisAccount)
        until { shows("Ana inbox") }
        assertEquals(listOf(ana), Store.loadAccounts(ctx).map { it.email })
        tapDesc(fa.manageAccounts)
        tap(fa.manageAccounts)
        // The account page has replaced the list, so the filter row is gone.
        until { !shows(fa.filterAll) && shows(fa.manageAccounts) }
        // Two back presses leave the account pages and return to the list.
        repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.waitForIdle() }
        until { shows("Ana inbox") }
        tapDesc(fa.manageAccounts)
        tap(fa.addAnotherAccount)
        // Adding an account leads to the setup screen that asks for an email address.
        until { shows(fa.emailAddress) }
    }

    @Test
    fun searchFindsBySenderSubjectAndBody() {
        mail.stored(ana)
        put(ana, "Quarterly report", from = "Carol <carol@example.org>", body = "numbers inside")
        put(ana, "Lunch", from = "Dave <dave@example.org>", body = "pizza tomorrow")
        start()
        until { shows("Lunch") }
        tapDesc(fa.search)
        // performTextReplacement replaces the whole query, so each search starts from an empty
        // field.
        fun search(q: String) { ui.onNode(hasSetTextAction()).performTextReplacement(q); ui.waitForIdle() }
        // The local server matches FROM against the whole address.
        search("carol@example.org")
        until { shows("Quarterly report") }
        assertFalse(shows("Lunch"))
        search("Lunch")
        until { shows("Lunch") && !shows("Quarterly report") }
        search("numbers")
        until { shows("Quarterly report") && !shows("Lunch") }
        search("nothing like it")
        // A query that matches nothing shows the no-results label.
        until { shows(fa.noResults) }
    }
}
