/*
 * Keeps a background loop per mail account that waits on the server's IDLE report and, when mail
 * arrives, processes it and refreshes unread counts. Each start command first promotes the service
 * through goForeground, then sets running and spawns a thread for every account without a live
 * one. The threads map, locked on itself, tracks those threads by account id. The volatile running
 * flag is the shared stop signal: onTimeout and onDestroy clear it, and each loop checks it before
 * every cycle and removes its own entry on exit.
 */
package com.peltalio.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

/**
 * Near real-time delivery: a foreground service that keeps one IMAP IDLE
 * loop running per account and processes new mail whenever the server
 * reports it.
 */
class PushService : Service() {

    /**
     * Written on the main thread and read by every loop thread, hence volatile; a loop sees it
     * cleared only at its next check.
     */
    @Volatile private var running = false
    /**
     * Keyed by account id; every access is inside synchronized(threads) because loop threads
     * remove their own entries.
     */
    private val threads = mutableMapOf<String, Thread>()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Promotes the service to the foreground with a minimal notification
     * (falling back to a plain platform one if the compat builder fails).
     * If that promotion fails the service stops itself and false is returned.
     * On success the channels are set up, the localized notification replaces
     * the minimal one, and the foreground state is dropped again shortly after.
     */
    private fun goForeground(): Boolean {
        val pi = PendingIntent.getActivity(
            this, 7, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val minimal = runCatching {
            NotificationCompat.Builder(this, CHANNEL_PUSH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Dmail")
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setShowWhen(false)
                .setSilent(true)
                .build()
        }.getOrElse {
            @Suppress("DEPRECATION")
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_PUSH)
            else Notification.Builder(this)
            b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Dmail")
                .setContentIntent(pi)
                .setOngoing(true)
                .build()
        }
        if (!promote(minimal)) {
            runCatching { stopSelf() }
            return false
        }
        runCatching { ensureChannels(applicationContext) }
        runCatching {
            // Falls back to "fa" when settings cannot be loaded, so anything other than "en"
            // selects Lang.FA.
            val lang = if (runCatching { Store.loadSettings(applicationContext).lang }.getOrDefault("fa") == "en")
                Lang.EN else Lang.FA
            val s = Strings(lang)
            val nb = NotificationCompat.Builder(this, CHANNEL_PUSH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(s.wordmark)
                .setContentText(s.pushRunning)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setShowWhen(false)
                .setSilent(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                nb.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
            }
            promote(nb.build())
        }
        // Runs 1200 ms later on the main thread; a failure there is swallowed, and the loop
        // threads keep running.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        }, 1200L)
        return true
    }

    /** Tries startForeground, once more if the first attempt throws. */
    private fun promote(notif: Notification): Boolean {

                // The || short-circuits, so the second attempt runs only when the first threw; at
                // most two calls.
                return promoteAttempt(notif) || promoteAttempt(notif)
    }

    private fun promoteAttempt(notif: Notification): Boolean {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // The same id 99 on every call makes a later promotion replace the earlier
                // notification instead of adding one.
                startForeground(99, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(99, notif)
        }.isSuccess
    }

    override fun onTimeout(startId: Int) {
        // Lets the idle loops wind down, then leaves the foreground and stops.
        running = false
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { stopSelf() }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTimeout(startId: Int, fgsType: Int) = onTimeout(startId)

override fun onCreate() {
        super.onCreate()
        // The result is ignored here; onStartCommand calls goForeground again and acts on its
        // result.
        goForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // goForeground has already called stopSelf on failure, and START_NOT_STICKY keeps this
        // start from being redelivered.
        if (!goForeground()) return START_NOT_STICKY
        running = true
        // Every accepted start command starts a loop for each account that
        // has no live one yet; accounts with a running loop are left alone.
        val accounts = runCatching { Store.loadAccounts(applicationContext) }.getOrDefault(emptyList())
        synchronized(threads) {
            accounts.forEach { a ->
                val live = threads[a.id]
                // An entry whose thread has ended counts as absent, so a new loop replaces it.
                if (live == null || !live.isAlive)
                    threads[a.id] = thread(name = "dmail-idle-${a.id.take(6)}") { idleLoop(a) }
            }
        }
        return START_STICKY
    }

    /** One account's loop. Everything is re-read from disk per cycle — an
     *  account since deleted winds its own loop down, one since undreamt-of
     *  is picked up by the next start command. */
    private fun idleLoop(acc: Account) {
        val ctx = applicationContext
        // Doubles after each cycle without new mail: 5 s, 10 s, 20 s, 40 s, 80 s, then capped at
        // 120 s; new mail resets it to 5 s.
        var backoff = 5_000L
        while (running) {
            val a = runCatching { Store.loadAccounts(ctx) }.getOrDefault(emptyList()).firstOrNull { it.id == acc.id } ?: break
            val pw = Store.passwordOf(ctx, a.id)
            // Without a password the loop retries every minute and leaves the backoff unchanged.
            if (pw.isBlank()) { sleep(60_000); continue }
            // True when the server reported new mail; failures count as false
            // and back off.
            val got = runCatching { MailEngine.idleOnce(a, pw) }.getOrDefault(false)
            // Each step is wrapped separately, so a failure in processing still lets the unread
            // refresh run.
            if (got) { runCatching { processNewMail(ctx, a) }; runCatching { refreshUnread(ctx, a) }; backoff = 5_000L }
            else { sleep(backoff); backoff = minOf(backoff * 2, 120_000L) }
        }
        synchronized(threads) { threads.remove(acc.id) }
    }

    /**
     * Swallows InterruptedException, so an interrupt only cuts the sleep short and the loop
     * rechecks running.
     */
    private fun sleep(ms: Long) { runCatching { Thread.sleep(ms) } }

    override fun onDestroy() {
        running = false
        // Interrupts wake sleeping loops early; their later remove calls find the map already
        // cleared.
        synchronized(threads) { threads.values.forEach { it.interrupt() }; threads.clear() }
        super.onDestroy()
    }
}
