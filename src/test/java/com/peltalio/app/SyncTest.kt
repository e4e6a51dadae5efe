/*
 * Runs the background sync and its parts against the mail server rule. runJob starts
 * MailSyncJobService as JobScheduler would and polls its shadow until jobFinished, while the other
 * tests call processNewMail and notifyNewMail directly. A first pass only records the highest UID
 * seen, and later passes handle mail above it. That is why the process tests deliver one message
 * and run a pass before the mail under test. Notifications are read back through the
 * NotificationManager shadow under the hash of the account id.
 */
package com.peltalio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The background sync job and the rules of Sync.kt's new-mail pass, against an in-process mail server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val mail = MailServer()

    private val ctx: Context get() = MailServer.context()
    /**
     * A getter, so each read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Notices are keyed by the account id's hash, so a later notice for the same account replaces
     * the earlier one, as the last test counts.
     */
    private fun notice(acc: Account): Notification? = notifications.getNotification(acc.id.hashCode())
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Subjects in a mailbox of the mail server (the server makes one for each address it delivers to). */
    private fun inbox(email: String): List<String> = mail.greenMail.managers.let { m ->
        m.userManager.getUserByEmail(email)?.let { u -> m.imapHostManager.getInbox(u).messages.map { it.mimeMessage.subject } }.orEmpty()
    }

    /** Runs MailSyncJobService as JobScheduler would and waits until it calls jobFinished. */
    private fun runJob() {
        val job = Robolectric.buildService(MailSyncJobService::class.java).create().get()
        // onStartJob returning true means the work goes on in the background, so the loop below
        // waits for jobFinished.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        // Polls every 50 ms and fails through check after 30 seconds.
        val end = System.currentTimeMillis() + 30_000
        while (!shadowOf(job).isJobFinished) {
            check(System.currentTimeMillis() < end) { "job did not finish" }
            Thread.sleep(50)
        }
    }

    @Test
    fun jobNotifiesNewMailOnceAndTheNoticeOpensItsAccount() {
        val acc = mail.stored("me@example.org")
        mail.deliver("me@example.org", "old@example.com", "Before the app", "x")
        runJob() // first run: primes the watermark, announces nothing
        // The watermark is the UID of the one message already there.
        assertEquals(1L, Store.lastSeenUid(ctx, acc.id))
        assertNull(notice(acc))

        mail.deliver("me@example.org", "sara@example.com", "Lunch today?", "x")
        runJob()
        val n = checkNotNull(notice(acc)) { "no notification for the new message" }
        assertEquals("sara@example.com", n.title())
        assertEquals("Lunch today?", n.text())
        // Both messages count as unread, though only the new one was announced.
        assertEquals(2, Store.unreadCount(ctx, acc.id))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(acc.id, open.getStringExtra("account"))

        // Cleared so that any notice after the next run must be a new one.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runJob()
        assertNull("a second run announced the same mail again", notice(acc))
    }

    @Test
    fun blockedSenderGoesToJunkUnannounced() {
        val acc = mail.stored("me@example.org")
        // The blocked address is stored in mixed case, and the lowercase sender below still
        // matches it.
        Store.saveSettings(ctx, AppSettings(blockedSenders = listOf("Spam@Bad.example")))
        mail.deliver("me@example.org", "old@example.com", "Before the app", "x")
        processNewMail(ctx, acc)
        mail.deliver("me@example.org", "spam@bad.example", "Cheap pills", "x")
        // The pass counts the blocked message as one new message yet posts no notice for it.
        assertEquals(1, processNewMail(ctx, acc))
        assertNull(notice(acc))
        assertEquals(listOf("Before the app"), MailEngine.fetchHeaders(acc, "secret", "INBOX", 10).map { it.subject })
        assertEquals(listOf("Cheap pills"), MailEngine.fetchHeaders(acc, "secret", "Junk", 10).map { it.subject })
    }

    @Test
    fun autoReplyGoesOncePerSenderPerDayAndNeverToAutomaticMail() {
        val acc = mail.stored("me@example.org")
        // With the second field empty, the reply the sender gets carries Re: plus the original
        // subject.
        Store.saveSettings(ctx, AppSettings(autoReply = AutoReply(true, "", "I am away this week.")))
        mail.deliver("me@example.org", "old@example.com", "Before the app", "x")
        processNewMail(ctx, acc)
        mail.deliver("me@example.org", "friend@friend.example", "Dinner", "x")
        mail.deliver("me@example.org", "noreply@shop.example", "Your order", "x")
        // The out-of-office subject gets no reply, like the noreply sender above.
        mail.deliver("me@example.org", "boss@work.example", "Out of office until Monday", "x")
        processNewMail(ctx, acc)
        // A second message from the same sender the same day gets no second reply, so that inbox
        // keeps one message.
        mail.deliver("me@example.org", "friend@friend.example", "Dinner, again", "x")
        processNewMail(ctx, acc)

        // The server makes a mailbox for each recipient, so each sender's inbox holds only the
        // replies sent to it.
        assertEquals(listOf("Re: Dinner"), inbox("friend@friend.example"))
        assertEquals(emptyList<String>(), inbox("noreply@shop.example"))
        assertEquals(emptyList<String>(), inbox("boss@work.example"))
    }

    @Test
    fun notificationNamesTheSenderOfOneMessageAndCountsSeveral() {
        val acc = mail.account("me@example.org")
        fun h(uid: Long, name: String, subject: String) =
            MsgHeader(uid, 1, "", name, "$name@example.com", "", subject, 0, false, false, false, false, 0)

        // With one message, the title is the sender name and an empty subject shows as (no
        // subject).
        notifyNewMail(ctx, acc, listOf(h(1, "Sara", "")), Lang.EN)
        assertEquals("Sara", notice(acc)!!.title())
        assertEquals("(no subject)", notice(acc)!!.text())

        // With five messages, the title counts them and the text joins the last three subjects in
        // order.
        notifyNewMail(ctx, acc, (1L..5L).map { h(it, "n$it", "s$it") }, Lang.EN)
        assertEquals("5 new emails", notice(acc)!!.title())
        assertEquals("s3 • s4 • s5", notice(acc)!!.text())
        // The language changes only the texts; the shared id leaves a single notice.
        notifyNewMail(ctx, acc, (1L..2L).map { h(it, "n$it", "s$it") }, Lang.FA)
        assertEquals("2 ایمیل تازه", notice(acc)!!.title())
        assertEquals(1, notifications.allNotifications.size)
    }
}
