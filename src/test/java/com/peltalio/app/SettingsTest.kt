/*
 * Tests of the settings screen: each page's job from MainActivity, and the rules the pages rest on.
 */
package com.peltalio.app

import android.app.job.JobScheduler
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import jakarta.mail.Quota
import java.io.File
import org.eclipse.angus.mail.imap.IMAPStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings screen and its pages, driven from MainActivity against an in-process mail server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes the mail server the outer rule, so it outlives the Compose rule on both ends.
     */
    @get:Rule(order = 0) val mail = MailServer()
    // Coroutines of the screens resume on the test's main thread, as they do on Android's main thread.
    @get:Rule(order = 1) val ui = createEmptyComposeRule(StandardTestDispatcher())

    private val ctx: Context get() = MailServer.context()
    /**
     * Labels are matched in Persian, except after the test that switches the app to English.
     */
    private val fa = Strings(Lang.FA)
    /**
     * Nullable, so close can run after a test that never launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start() {
        // commit writes the flag synchronously, before the activity launched on the next line
        // reads it.
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The drawer button, found by its content description, shows that the message list is up.
        until { ui.onAllNodes(hasContentDescription(fa.folders)).fetchSemanticsNodes().isNotEmpty() }
    }

    @After fun close() { scenario?.close() }

    /** Destroys and recreates the activity: every screen state is built again from Store. */
    private fun restart() { scenario!!.recreate(); until { ui.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() } }

    private fun until(cond: () -> Boolean) = ui.waitUntil(20_000) { cond() }
    /** A tap as accessibility services make it, wherever the node is scrolled to; the last match is the one in a dialog. */
    private fun tap(text: String, last: Boolean = false) = click(ui.onAllNodesWithText(text).let { if (last) it.onLast() else it[0] })
    /**
     * A semantics action needs no touch on screen, so the node need not be scrolled into view.
     */
    private fun click(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); ui.waitForIdle() }
    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun field(i: Int) = ui.onAllNodes(hasSetTextAction())[i]
    /**
     * Replaces the field's whole text, so earlier input does not remain.
     */
    private fun type(i: Int, text: String) { field(i).performTextReplacement(text); ui.waitForIdle() }
    private fun fieldText(i: Int) = field(i).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** From the message list: the drawer's settings entry, then the page's row on the home list. */
    private fun open(page: String? = null, s: Strings = fa) {
        // The Strings argument lets this run after the app's language has been switched.
        click(ui.onNode(hasContentDescription(s.folders)))
        until { shows(s.settings) }
        tap(s.settings)
        if (page != null) tap(page)
    }

    /** The colour a text is drawn in, from its laid-out style. */
    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills out with the node's layout; !! fails if the node has no such
        // action.
        ui.onAllNodesWithText(text)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out.first().layoutInput.style.color
    }

    private fun toastAfter(action: () -> Unit): String {
        // Clearing earlier toasts makes the wait below see only one raised by this action.
        ShadowToast.reset()
        action()
        until { ShadowToast.getTextOfLatestToast() != null }
        // toString, because the toast text is a CharSequence.
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun everyPageOpensFromHomeAndBackReturns() {
        mail.stored("ana@example.org")
        start()
        open()
        // Each home row and a text only its page shows.
        mapOf(fa.manageAccounts to fa.activeAccount, fa.secAccount to fa.testAndSave, fa.secIdentities to fa.addIdentity,
            fa.secSignature to fa.signatureFor, fa.secAutoReply to fa.autoReplyOn, fa.secSpam to fa.blockedNote,
            fa.secSync to fa.syncEvery, fa.secAppearance to fa.theme, fa.secStorage to fa.quota,
            fa.secSecurity to fa.appLock, fa.secAbout to fa.aboutText).forEach { (title, content) ->
            tap(title)
            // The title is the assertion message, so a failure names the page.
            assertTrue(title, shows(content))
            // System back returns to the home list, and from there to the mail list.
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            ui.waitForIdle()
            assertFalse(title, shows(content))
        }
        // One more back press leaves settings for the mail list.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.waitForIdle()
        assertFalse(shows(fa.manageAccounts))
    }

    @Test
    fun accountEditWithWrongPasswordKeepsOldSettingsAndRightOneSaves() {
        val acc = mail.stored("ana@example.org")
        start()
        open(fa.secAccount)
        // Field 0 holds the display name and field 4 the IMAP port; field 2 takes the password
        // below.
        assertEquals("ana", fieldText(0))
        assertEquals(acc.imapPort.toString(), fieldText(4))
        type(0, "Ana B")
        type(2, "wrong")
        // With a wrong password the test fails on the server and neither the name nor the password
        // is stored.
        assertEquals(fa.setupAuth, toastAfter { tap(fa.testAndSave) })
        val kept = Store.loadAccounts(ctx).single()
        assertEquals("ana", kept.displayName)
        // The stored password is still the one MailServer set up.
        assertEquals("secret", Store.passwordOf(ctx, acc.id))

        type(2, "secret")
        // The right password saves, and the new name survives a recreate.
        assertEquals(fa.savedOk, toastAfter { tap(fa.testAndSave) })
        assertEquals("Ana B", Store.loadAccounts(ctx).single().displayName)
        restart()
        open(fa.secAccount)
        assertEquals("Ana B", fieldText(0))
    }

    @Test
    fun accountsPageSwitchesAndSignsOutAnotherAccount() {
        mail.stored("ana@example.org")
        mail.stored("bob@example.org")
        start()
        open(fa.manageAccounts)
        assertTrue(shows(fa.activeAccount))
        // A tap on a row makes it the active account and shows its mail.
        tap("bob@example.org")
        // Choosing another account leaves settings.
        assertFalse(shows(fa.manageAccounts))
        open()
        assertTrue(shows("bob@example.org"))
        tap(fa.manageAccounts)
        // Signing out of the other account asks first, then removes it and stays in settings.
        click(ui.onAllNodes(hasContentDescription(fa.signOutThisAccount))[0])
        assertTrue(shows(fa.signOutConfirm))
        // The last match is the dialog's confirm button, which has the same label.
        tap(fa.signOutThisAccount, last = true)
        assertEquals(listOf("bob@example.org"), Store.loadAccounts(ctx).map { it.email })
        assertFalse(shows("ana@example.org"))
        assertTrue(shows(fa.manageAccounts))
        // Add another account leads to setup.
        tap(fa.addAnotherAccount)
        // Adding an account leaves settings for setup.
        assertFalse(shows(fa.manageAccounts))
    }

    @Test
    fun identitiesAreAddedEditedAndDeleted() {
        val acc = mail.stored("ana@example.org")
        start()
        open(fa.secIdentities)
        tap(fa.addIdentity)
        // Field 1 takes the address with spaces around it, field 2 the third Identity value; field
        // 0, the name, is left empty.
        type(1, "  sales@example.org ")
        type(2, "Sales team")
        tap(fa.save, last = true)
        // A blank name falls back to the address's local part; the address is kept trimmed.
        assertEquals(listOf(Identity("ana", "ana@example.org"), Identity("sales", "sales@example.org", "Sales team")),
            Store.loadAccounts(ctx).single().identities)

        // The second edit control belongs to the added identity.
        click(ui.onAllNodesWithText("✎")[1])
        // The name field shows the fallback name that was saved.
        assertEquals("sales", fieldText(0))
        type(0, "Sales")
        tap(fa.save, last = true)
        assertEquals(Identity("Sales", "sales@example.org", "Sales team"), Store.loadAccounts(ctx).single().identities[1])

        restart()
        open(fa.secIdentities)
        assertTrue(shows("Sales"))
        // The trash control follows each row's edit button.
        val edit = ui.onAllNodesWithText("✎").fetchSemanticsNodes()[0].id
        val i = ui.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.id == edit }
        click(ui.onAllNodes(hasClickAction())[i + 1])
        // Deleting the first row removes the account's own address, leaving only the added one.
        assertEquals(listOf("sales@example.org"), Store.loadAccounts(ctx).single { it.id == acc.id }.identities.map { it.email })
    }

    @Test
    fun signaturePerIdentityIsSavedAndShownAgain() {
        val acc = mail.stored("ana@example.org")
        // The second identity is saved before launch, so the signature page lists both.
        Store.saveAccounts(ctx, listOf(acc.copy(identities = acc.identities + Identity("Ana Sales", "sales@example.org"))), emptyMap())
        start()
        open(fa.secSignature)
        tap("Ana Sales <sales@example.org>")
        type(0, "Regards,\nSales")
        assertEquals(fa.savedOk, toastAfter { tap(fa.save) })
        // Only the chosen identity got a signature; the first keeps an empty one.
        assertEquals(listOf("", "Regards,\nSales"), Store.loadAccounts(ctx).single().identities.map { it.signature })
        restart()
        open(fa.secSignature)
        tap("Ana Sales <sales@example.org>")
        assertEquals("Regards,\nSales", fieldText(0))
    }

    @Test
    fun autoReplyIsStored() {
        mail.stored("ana@example.org")
        start()
        open(fa.secAutoReply)
        tap(fa.autoReplyOn)
        type(0, "Away")
        type(1, "Back on Monday")
        tap(fa.save)
        // Switch on, then the first field as subject and the second as text, saved as one
        // AutoReply.
        assertEquals(AutoReply(true, "Away", "Back on Monday"), Store.loadSettings(ctx).autoReply)
        restart()
        open(fa.secAutoReply)
        assertEquals("Away", fieldText(0))
        assertEquals("Back on Monday", fieldText(1))
    }

    @Test
    fun blockedSendersAreAddedOnceAndUnblocked() {
        mail.stored("ana@example.org")
        start()
        open(fa.secSpam)
        type(0, " spam@bad.example ")
        tap(fa.blockSender)
        type(0, "SPAM@bad.example")
        tap(fa.blockSender)
        // Both entries end up as one lower-case, trimmed address, so the second block adds
        // nothing.
        assertEquals(listOf("spam@bad.example"), Store.loadSettings(ctx).blockedSenders)
        restart()
        open(fa.secSpam)
        assertTrue(shows("spam@bad.example"))
        tap(fa.unblock)
        assertEquals(emptyList<String>(), Store.loadSettings(ctx).blockedSenders)
        assertFalse(shows("spam@bad.example"))
    }

    @Test
    fun syncIntervalReschedulesAndManualCancelsTheJob() {
        mail.stored("ana@example.org")
        start()
        val js = ctx.getSystemService(JobScheduler::class.java)!!
        // Right after launch one periodic job exists, with a 15-minute interval.
        assertEquals(15 * 60_000L, js.allPendingJobs.single().intervalMillis)
        open(fa.secSync)
        // The option's label writes 60 with Persian digits through faDigits.
        tap("${faDigits(60, Lang.FA)} ${fa.minutes}")
        assertEquals(60 * 60_000L, js.allPendingJobs.single().intervalMillis)
        tap(fa.manualOnly)
        assertEquals(0, Store.loadSettings(ctx).syncMinutes)
        // Manual only stores zero minutes and cancels the job.
        assertTrue(js.allPendingJobs.isEmpty())
        tap(fa.pushOn)
        tap(fa.notificationsOn)
        restart()
        // Both switches started on, since one tap each leaves them off after recreate.
        Store.loadSettings(ctx).let { assertFalse(it.pushEnabled); assertFalse(it.notifications) }
        // Recreating the activity does not schedule a job again while sync is manual.
        assertTrue(js.allPendingJobs.isEmpty())
    }

    @Test
    fun languageAndThemeSwitchTheWholeAppAtOnce() {
        mail.stored("ana@example.org")
        start()
        open(fa.secAppearance)
        // The light palette is in use at first; the dark one takes effect without a restart.
        assertEquals(LightPal.text, colorOf(fa.secAppearance))
        tap(fa.themeDark)
        assertEquals(DarkPal.text, colorOf(fa.secAppearance))
        tap(fa.langEn)
        val en = Strings(Lang.EN)
        // The English title shows at once, and no Persian one is left.
        assertTrue(shows(en.secAppearance))
        assertFalse(shows(fa.secAppearance))
        restart()
        open(en.secAppearance, en)
        // Dark theme and English both survive recreation.
        assertEquals(DarkPal.text, colorOf(en.secAppearance))
    }

    @Test
    fun storageShowsServerQuotaAndClearsTheCache() {
        val acc = mail.stored("ana@example.org")
        (mail.greenMail.imap.createSession().getStore("imap") as IMAPStore).run {
            connect("127.0.0.1", mail.greenMail.imap.port, "ana@example.org", "secret")
            // IMAP counts STORAGE in KiB, so 2048 is the 2.0 MB the page shows as the limit, with
            // 0 B used.
            setQuota(Quota("INBOX").apply { setResourceLimit("STORAGE", 2048L) })
            close()
        }
        // A 3000-byte file in the account's cache directory gives the cache a size to show and
        // clear.
        File(ctx.filesDir, "mailcache/${acc.id}").apply { mkdirs() }.resolve("h_INBOX").writeBytes(ByteArray(3000))
        start()
        open(fa.secStorage)
        until { shows("0 B / 2.0 MB") }
        assertTrue(Cache.cacheSizeBytes(ctx) >= 3000)
        // The page shows the current size in the format of formatBytes.
        assertTrue(shows(formatBytes(Cache.cacheSizeBytes(ctx))))
        tap(fa.clearCache)
        until { shows("0 B") }
        // Clearing the cache removes everything counted by cacheSizeBytes, down to zero.
        assertEquals(0L, Cache.cacheSizeBytes(ctx))
    }

    @Test
    fun pinIsStoredAsItsHashAndTheLockAsksForIt() {
        mail.stored("ana@example.org")
        start()
        open(fa.secSecurity)
        tap(fa.appLock)
        type(0, "12a34")
        assertEquals(fa.pinSet, toastAfter { tap(fa.setPin, last = true) })
        Store.loadSettings(ctx).let {
            assertTrue(it.appLockEnabled)
            // The letter is dropped from 12a34, so the hash stored is that of 1234 and the digits
            // themselves are not stored.
            assertEquals(pinHash("1234"), it.appLockPinHash)
        }
        restart()
        // After recreate the lock screen asks for the PIN before anything else.
        assertTrue(shows(fa.enterPin))
        type(0, "1234")
        tap(fa.done)
        // The right PIN closes the lock screen.
        assertFalse(shows(fa.enterPin))
    }
}
