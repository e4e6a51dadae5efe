/*
 * Schedules periodic background sync through JobScheduler and runs the per-account new-mail pass.
 * processNewMail reads the stored settings, password and UID watermark, then fetches newer INBOX
 * headers. It moves blocked senders to junk, sends rate-limited auto-replies, and hands unseen
 * headers to notifyNewMail, which calls ensureChannels before posting. The watermark is kept per
 * account and is primed on the first run, so existing mail is never announced. Push start and stop
 * follow the pushEnabled setting; restartPush stops push, then starts it again if enabled.
 */
package com.peltalio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlin.math.max

// ============================================================================
// Orchestration: NOTIFICATIONS + background SYNC (JobScheduler)
// ============================================================================

const val CHANNEL_NEW = "dmail_new_mail"
const val CHANNEL_PUSH = "dmail_push_hidden"

/**
 * One fixed id, so scheduleSync's schedule and cancel always address the same job.
 */
private const val JOB_ID = 4101

/** Ensure notification channels exist. */
fun ensureChannels(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    // Each channel is created only when it is absent.
    if (nm.getNotificationChannel(CHANNEL_NEW) == null) {
        nm.createNotificationChannel(NotificationChannel(CHANNEL_NEW, "Dmail", NotificationManager.IMPORTANCE_DEFAULT))
    }
    // Replace the previously visible push channel with a hidden minimal-importance one.
    runCatching { nm.deleteNotificationChannel("dmail_push") }
    // The hidden channel has minimal importance, with no badge, sound, vibration or lights.
    if (nm.getNotificationChannel(CHANNEL_PUSH) == null) {
        val hidden = NotificationChannel(CHANNEL_PUSH, "Dmail push", NotificationManager.IMPORTANCE_MIN).apply {
            setShowBadge(false); setSound(null, null); enableVibration(false); enableLights(false)
        }
        nm.createNotificationChannel(hidden)
    }
}

// ---------------------------------------------------------------------------
//  Background sync scheduling
//  Schedules the periodic job according to AppSettings.syncMinutes (0 or less = manual).
// ---------------------------------------------------------------------------
fun scheduleSync(ctx: Context) {
    // If settings fail to load, any existing job is left untouched.
    val s = runCatching { Store.loadSettings(ctx) }.getOrNull() ?: return
    val js = ctx.getSystemService(JobScheduler::class.java) ?: return
    // A value of zero or below means manual sync only, so any pending job is cancelled.
    if (s.syncMinutes <= 0) { js.cancel(JOB_ID); return }
    // The period is in milliseconds: syncMinutes 15 gives 900_000. Scheduling with the same id
    // replaces an earlier job.
    val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, MailSyncJobService::class.java))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(s.syncMinutes * 60_000L)
        .setPersisted(true)
        .build()
    js.schedule(info)
}

/** Build a notification for newly-arrived messages and post it. */
fun notifyNewMail(ctx: Context, acc: Account, headers: List<MsgHeader>, lang: Lang) {
    if (headers.isEmpty()) return
    ensureChannels(ctx)
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    val s = Strings(lang)
    val intent = Intent(ctx, MainActivity::class.java).putExtra("account", acc.id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The account id hash serves as request code, giving each account its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes its extras.
    val pi = PendingIntent.getActivity(ctx, acc.id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // processNewMail passes headers sorted by ascending UID, so this is the newest one.
    val first = headers.last()
    // Five headers give the title "5 new emails", or its Persian text when the language is FA.
    val title = if (headers.size == 1) (first.fromName.ifBlank { first.fromEmail }) else "${headers.size} " + (if (lang == Lang.FA) "ایمیل تازه" else "new emails")
    // With several headers, the body joins the last three subjects with " • ".
    val body = if (headers.size == 1) (first.subject.ifBlank { s.noSubject }) else headers.takeLast(3).joinToString(" • ") { it.subject.ifBlank { s.noSubject } }
    val notif = NotificationCompat.Builder(ctx, CHANNEL_NEW)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build()
    // The same per-account id makes a later notification replace the account's earlier one.
    nm.notify(acc.id.hashCode(), notif)
}

/**
 * Core background routine: compare UIDs since last seen, filter blocked
 * senders (move to Junk), send auto-replies, and notify for new messages.
 * Returns the number of newly-seen messages.
 */
fun processNewMail(ctx: Context, acc: Account): Int {
    val s = Store.loadSettings(ctx)
    val pw = Store.passwordOf(ctx, acc.id)
    // With no password the pass returns 0 and leaves the watermark unchanged.
    if (pw.isBlank()) return 0
    val last = Store.lastSeenUid(ctx, acc.id)
    // A fetch failure counts as no new mail. A negative watermark (never run) is clamped to 0.
    val headers = runCatching { MailEngine.headersAfterUid(acc, pw, "INBOX", max(last, 0L)) }.getOrDefault(emptyList())
    if (headers.isEmpty()) {
        // First ever run: just prime the UID watermark without notifying.
        if (last < 0) {
            // Stores the highest existing UID, if any, so later runs compare against it.
            val all = runCatching { MailEngine.headersAfterUid(acc, pw, "INBOX", 0) }.getOrDefault(emptyList())
            all.maxOfOrNull { it.uid }?.let { Store.setLastSeenUid(ctx, acc.id, it) }
        }
        return 0
    }
    val maxUid = headers.maxOf { it.uid }
    // First run with UIDs 1..40 stores 40 and notifies nothing.
    if (last < 0) { // priming only
        Store.setLastSeenUid(ctx, acc.id, maxUid); return 0
    }
    val blocked = s.blockedSenders.map { it.lowercase() }.toSet()
    val toNotify = ArrayList<MsgHeader>()
    // Folders are listed at most once, and only when a blocked sender appears.
    val folders by lazy { runCatching { MailEngine.listFolders(acc, pw) }.getOrDefault(emptyList()) }
    for (h in headers.sortedBy { it.uid }) {
        val sender = h.fromEmail.lowercase()
        if (sender in blocked) {
            // A blocked message gets no notification or auto-reply. It is still counted and passes
            // the watermark, even if the move fails.
            val junk = MailEngine.resolveFolder(acc, folders, "junk")
            if (junk != null) runCatching { MailEngine.move(acc, pw, "INBOX", listOf(h.uid), junk) }
            continue
        }
        // Only unread messages are notified, but the auto-reply check also runs for read ones.
        if (!h.seen) toNotify.add(h)
        // Auto-reply (once per sender per 24h; never to auto/no-reply senders)
        if (s.autoReply.enabled && s.autoReply.body.isNotBlank()) {
            val now = System.currentTimeMillis()
            val lastReply = Store.autoReplyLastSent(ctx, acc.id, sender)
            val low = h.subject.lowercase()
            val autoLooking = low.contains("auto") || low.contains("out of office") || low.contains("delivery status")
            val noReplySender = sender.contains("noreply") || sender.contains("no-reply") || sender.startsWith("mailer-daemon") || sender.startsWith("postmaster")
            // 86_400_000 ms is 24 h. A reply last sent 10 h ago blocks another.
            if (!autoLooking && !noReplySender && (now - lastReply) > 86_400_000L) {
                runCatching {
                    MailEngine.send(acc, pw, OutMessage(acc.primaryIdentity, listOf(h.fromEmail), emptyList(), emptyList(),
                        s.autoReply.subject.ifBlank { "Re: ${h.subject}" }, s.autoReply.body, emptyList(), h.messageId, h.messageId))
                    // This sits inside the same runCatching as send, so a failed send records no
                    // timestamp and can be retried.
                    Store.setAutoReplyLastSent(ctx, acc.id, sender, now)
                }
            }
        }
    }
    if (s.notifications && toNotify.isNotEmpty()) {
        // Any language setting other than "en" maps to FA.
        notifyNewMail(ctx, acc, toNotify, if (s.lang == "en") Lang.EN else Lang.FA)
    }
    // The watermark advances even when notifications are off.
    Store.setLastSeenUid(ctx, acc.id, maxUid)
    // The count includes blocked messages.
    return headers.size
}

/** Refresh the stored unread counter for an account. */
fun refreshUnread(ctx: Context, acc: Account) {
    val pw = Store.passwordOf(ctx, acc.id)
    if (pw.isBlank()) return
    // -1 marks a failed query, and the stored count then stays unchanged.
    val n = runCatching { MailEngine.inboxUnread(acc, pw) }.getOrDefault(-1)
    if (n >= 0) Store.setUnreadCount(ctx, acc.id, n)
}

/** Start the long-lived push connection if enabled in settings. */
fun startPushIfEnabled(ctx: Context) {
    val s = runCatching { Store.loadSettings(ctx) }.getOrNull() ?: return
    if (!s.pushEnabled) return
    val accounts = runCatching { Store.loadAccounts(ctx) }.getOrDefault(emptyList())
    if (accounts.isEmpty()) return
    val i = Intent(ctx, PushService::class.java)
    // API 26+ requires startForegroundService for this start. Any failure is swallowed.
    runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i) }
}

/** Stop the push service ([PushService]). */
fun stopPush(ctx: Context) {
    runCatching { ctx.stopService(Intent(ctx, PushService::class.java)) }
}

/**
 * Stopping first lets changed settings take effect. If push is now disabled, it stays stopped.
 */
fun restartPush(ctx: Context) { stopPush(ctx); startPushIfEnabled(ctx) }
