package com.peltalio.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PushService's IDLE loop against an in-process mail server, on real threads. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val mail = MailServer()

    private val ctx: Context get() = MailServer.context()
    private val app get() = shadowOf(ctx as Application)
    private fun idleThreads(acc: Account) = Thread.getAllStackTraces().keys.filter { it.name == "dmail-idle-${acc.id.take(6)}" }

    @Test
    fun pushProcessesMailAsItArrivesUntilTurnedOff() {
        val acc = mail.stored("me@example.org")
        mail.deliver("me@example.org", "old@example.com", "Before the app", "x")
        processNewMail(ctx, acc) // primes the watermark
        startPushIfEnabled(ctx)
        val start = checkNotNull(app.nextStartedService) { "push on, but the service was not started" }
        assertEquals(PushService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(PushService::class.java, start).create().startCommand(0, 1)

        // A message that lands before the IDLE is set up is only seen with the next one, so keep
        // delivering until the loop has announced one.
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 60_000
        var sent = 0
        while (nm.getNotification(acc.id.hashCode()) == null) {
            check(System.currentTimeMillis() < end) { "push did not process new mail" }
            mail.deliver("me@example.org", "sara@example.com", "Ping ${++sent}", "x")
            Thread.sleep(1500)
        }
        assertEquals(sent + 1, MailEngine.folderTotal(acc, "secret", "INBOX"))

        // The settings switch: push off restarts push, which now only stops the service.
        Store.saveSettings(ctx, Store.loadSettings(ctx).copy(pushEnabled = false))
        restartPush(ctx)
        assertEquals(PushService::class.java.name, app.nextStoppedService?.component?.className)
        assertNull(app.nextStartedService)
        val loops = idleThreads(acc)
        assertEquals(1, loops.size)
        service.destroy()
        // The loop ends once its current IDLE returns.
        mail.deliver("me@example.org", "sara@example.com", "After push off", "x")
        loops.forEach { it.join(30_000) }
        assertFalse(loops.any { it.isAlive })
    }
}
