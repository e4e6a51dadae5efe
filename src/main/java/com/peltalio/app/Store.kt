/*
 * The app's persistence in private SharedPreferences: accounts, their passwords (encrypted),
 * settings, per-account sync watermarks, unread counts and auto-reply times. The AES key is made
 * once and kept in the app's no-backup folder, where the app and its tests both reach it.
 * encryptBytes/decryptBytes also serve Cache's files.
 */
package com.peltalio.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Store {
    /** Set by every call that takes a Context, for the calls that take none. */
    @Volatile private var app: Context? = null
    @Volatile private var key: SecretKeySpec? = null

    private fun prefs(ctx: Context): SharedPreferences {
        app = ctx.applicationContext ?: ctx
        return ctx.getSharedPreferences("peltalio_store", Context.MODE_PRIVATE)
    }

    // ── Encryption (AES-GCM, 12-byte IV in front) ──

    @Synchronized
    private fun key(): SecretKeySpec = key ?: run {
        val ctx = checkNotNull(app) { "Store used before any Context was given" }
        val f = File(ctx.noBackupFilesDir, "store.key")
        val raw = if (f.length() == 32L) f.readBytes()
            else ByteArray(32).also { SecureRandom().nextBytes(it); f.parentFile?.mkdirs(); f.writeBytes(it) }
        SecretKeySpec(raw, "AES").also { key = it }
    }

    fun encryptBytes(plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return iv + c.doFinal(plain)
    }

    fun decryptBytes(data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
        return c.doFinal(data, 12, data.size - 12)
    }

    private fun encryptString(s: String): String =
        android.util.Base64.encodeToString(encryptBytes(s.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP)

    private fun decryptString(s: String): String =
        String(decryptBytes(android.util.Base64.decode(s, android.util.Base64.NO_WRAP)), Charsets.UTF_8)

    // ── Accounts ──

    private fun secOf(s: String) = runCatching { SecType.valueOf(s) }.getOrDefault(SecType.SSL)

    private fun accountJson(a: Account) = JSONObject()
        .put("id", a.id).put("email", a.email).put("displayName", a.displayName).put("username", a.username)
        .put("imapHost", a.imapHost).put("imapPort", a.imapPort).put("imapSec", a.imapSec.name)
        .put("smtpHost", a.smtpHost).put("smtpPort", a.smtpPort).put("smtpSec", a.smtpSec.name)
        .put("identities", JSONArray(a.identities.map {
            JSONObject().put("name", it.name).put("email", it.email).put("signature", it.signature)
        }))
        .put("sentFolder", a.sentFolder).put("draftsFolder", a.draftsFolder).put("trashFolder", a.trashFolder)
        .put("junkFolder", a.junkFolder).put("archiveFolder", a.archiveFolder).put("authType", a.authType)

    private fun accountOf(o: JSONObject): Account {
        val ids = o.optJSONArray("identities") ?: JSONArray()
        return Account(
            id = o.getString("id"), email = o.getString("email"), displayName = o.optString("displayName"),
            username = o.optString("username"),
            imapHost = o.optString("imapHost"), imapPort = o.optInt("imapPort"), imapSec = secOf(o.optString("imapSec")),
            smtpHost = o.optString("smtpHost"), smtpPort = o.optInt("smtpPort"), smtpSec = secOf(o.optString("smtpSec")),
            identities = (0 until ids.length()).map { i ->
                ids.getJSONObject(i).let { Identity(it.optString("name"), it.optString("email"), it.optString("signature")) }
            },
            sentFolder = o.optString("sentFolder"), draftsFolder = o.optString("draftsFolder"),
            trashFolder = o.optString("trashFolder"), junkFolder = o.optString("junkFolder"),
            archiveFolder = o.optString("archiveFolder"), authType = o.optString("authType", "password"),
        )
    }

    fun loadAccounts(ctx: Context): List<Account> {
        val arr = JSONArray(prefs(ctx).getString("accounts", "[]") ?: "[]")
        return (0 until arr.length()).map { accountOf(arr.getJSONObject(it)) }
    }

    /** Writes the list as given; each entry of passwords replaces that account's password. */
    fun saveAccounts(ctx: Context, accounts: List<Account>, passwords: Map<String, String>) {
        val e = prefs(ctx).edit().putString("accounts", JSONArray(accounts.map { accountJson(it) }).toString())
        passwords.forEach { (id, pw) -> e.putString("pw_$id", encryptString(pw)) }
        e.commit()
    }

    /** Adds the account, or updates the stored one with the same address (keeping its id). */
    fun addOrUpdateAccount(ctx: Context, acc: Account, password: String): Account {
        val all = loadAccounts(ctx)
        val old = all.firstOrNull { it.email.equals(acc.email, ignoreCase = true) }
        val stored = if (old != null) acc.copy(id = old.id) else acc
        saveAccounts(ctx, if (old != null) all.map { if (it.id == old.id) stored else it } else all + stored, mapOf(stored.id to password))
        return stored
    }

    /** Drops the account with its password and every per-account value. */
    fun removeAccount(ctx: Context, id: String) {
        val p = prefs(ctx)
        saveAccounts(ctx, loadAccounts(ctx).filter { it.id != id }, emptyMap())
        val e = p.edit()
        p.all.keys.filter { it == "pw_$id" || it.startsWith("$id|") }.forEach { e.remove(it) }
        e.commit()
    }

    /** The stored password (or refresh token), "" when none. */
    fun passwordOf(ctx: Context, id: String): String =
        prefs(ctx).getString("pw_$id", null)?.let { runCatching { decryptString(it) }.getOrNull() } ?: ""

    /** The account's folders as the server lists them now. */
    fun folders(account: Account): List<FolderInfo> =
        MailEngine.listFolders(account, passwordOf(checkNotNull(app), account.id))

    // ── Settings ──

    fun loadSettings(ctx: Context): AppSettings {
        val o = JSONObject(prefs(ctx).getString("settings", "{}") ?: "{}")
        val d = AppSettings()
        val ar = o.optJSONObject("autoReply") ?: JSONObject()
        val bl = o.optJSONArray("blockedSenders") ?: JSONArray()
        return AppSettings(
            lang = o.optString("lang", d.lang), themeMode = o.optInt("darkTheme", d.themeMode),
            syncMinutes = o.optInt("syncMinutes", d.syncMinutes), pushEnabled = o.optBoolean("pushEnabled", d.pushEnabled),
            notifications = o.optBoolean("notifications", d.notifications),
            autoReply = AutoReply(ar.optBoolean("enabled"), ar.optString("subject"), ar.optString("body")),
            blockedSenders = (0 until bl.length()).map { bl.getString(it) },
            appLockEnabled = o.optBoolean("appLockEnabled", d.appLockEnabled),
            appLockPinHash = o.optString("appLockPinHash", d.appLockPinHash),
        )
    }

    fun saveSettings(ctx: Context, s: AppSettings) {
        val o = JSONObject()
            .put("lang", s.lang).put("darkTheme", s.themeMode).put("syncMinutes", s.syncMinutes)
            .put("pushEnabled", s.pushEnabled).put("notifications", s.notifications)
            .put("autoReply", JSONObject().put("enabled", s.autoReply.enabled).put("subject", s.autoReply.subject).put("body", s.autoReply.body))
            .put("blockedSenders", JSONArray(s.blockedSenders))
            .put("appLockEnabled", s.appLockEnabled).put("appLockPinHash", s.appLockPinHash)
        prefs(ctx).edit().putString("settings", o.toString()).commit()
    }

    // ── Per-account values, keyed "<id>|<name>" ──

    /** Highest INBOX UID already processed; -1 when never set. */
    fun lastSeenUid(ctx: Context, id: String): Long = prefs(ctx).getLong("$id|lastUid", -1L)

    fun setLastSeenUid(ctx: Context, id: String, uid: Long) { prefs(ctx).edit().putLong("$id|lastUid", uid).commit() }

    /** INBOX unread count from the last sync; -1 when unknown. */
    fun unreadCount(ctx: Context, id: String): Int = prefs(ctx).getInt("$id|unread", -1)

    fun setUnreadCount(ctx: Context, id: String, n: Int) { prefs(ctx).edit().putInt("$id|unread", n).commit() }

    /** When an auto-reply last went to this sender; 0 when never. */
    fun autoReplyLastSent(ctx: Context, id: String, sender: String): Long = prefs(ctx).getLong("$id|ar|$sender", 0L)

    fun setAutoReplyLastSent(ctx: Context, id: String, sender: String, t: Long) { prefs(ctx).edit().putLong("$id|ar|$sender", t).commit() }
}

/** Keeps the account's INBOX unread count where the drawer reads it. */
fun updateUnread(ctx: Context, acc: Account, n: Int) = Store.setUnreadCount(ctx, acc.id, n)
