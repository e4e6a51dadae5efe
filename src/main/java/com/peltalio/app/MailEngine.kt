/*
 * Wraps JavaMail for the app's IMAP and SMTP work. Every public call takes an account and its
 * stored credential, gets an IMAPStore from connectStore and hands it back through releaseStore,
 * so calls for one account share one pooled connection and run one at a time under a per-account
 * fair lock. Connection attempts walk a list of candidate ports, remember the winning port per
 * host and report it through onWinningPort. Reads build MsgHeader and MsgBody values through
 * toHeader and a recursive MIME walk; writes send over SMTP and append, copy, flag and expunge
 * over IMAP.
 */
package com.peltalio.app

import com.peltalio.app.core.GmailSections
import com.peltalio.app.core.HtmlMail
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.security.cert.CertificateException
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import javax.activation.DataHandler
import javax.mail.AuthenticationFailedException
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.event.MessageCountAdapter
import javax.mail.event.MessageCountEvent
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm
import javax.mail.util.ByteArrayDataSource
import javax.net.ssl.SSLException

/**
 * All state lives in this singleton and is shared by every account and thread: the pool, its
 * locks, both port caches and the user-open counter.
 */
object MailEngine {

    // ── Connection pooling ──────────────────────────────────────────────
    // We keep a connected IMAPStore per account identity and validate it
    // before reuse.
    private class Pooled(val store: IMAPStore, var lastUsed: Long)

    /**
     * Maps poolKey to the one live store per account identity. connectStore adds and replaces
     * entries, and releaseStore drops entries whose store has disconnected.
     */
    private val pool = ConcurrentHashMap<String, Pooled>()
    // Per-account lock, taken in connectStore and released in releaseStore, so
    // pooled users of the same account run one after another.
    private val poolLocks = ConcurrentHashMap<String, ReentrantLock>()
    // How many user-initiated markSeen body-opens are currently in progress.
    // Background body fetches (markSeen=false) wait while this is non-zero.
    private val userOpensInProgress = AtomicInteger(0)
    /**
     * Fair mode hands the lock to waiting threads in arrival order, so calls queued for one
     * account are served first come, first served.
     */
    private fun newPoolLock(k: String) = ReentrantLock(true)

    /** Invoked whenever a connection succeeds on a port, so the caller can
     *  persist the winning port back to the saved account; no-op if unset. */
    @Volatile var onWinningPort: ((kind: String, host: String, port: Int) -> Unit)? = null

    /**
     * The plain and the s-prefixed property families both get the same host, port and timeout
     * settings, because the protocol name is chosen per candidate and JavaMail reads only the
     * family matching that name. Timeouts are in milliseconds: 7 s or 12 s to connect, 25 s per
     * read.
     */
    private fun baseProps(acc: Account): Properties {
        val p = Properties()
        // SSL means TLS from the first byte (imaps/smtps); STARTTLS and unencrypted settings both
        // use the unprefixed protocol name.
        val ip = if (acc.imapSec == SecType.SSL) "imaps" else "imap"
        val sp = if (acc.smtpSec == SecType.SSL) "smtps" else "smtp"
        p["mail.store.protocol"] = ip
        p["mail.transport.protocol"] = sp

        for (pre in listOf("mail.imap", "mail.imaps")) {
            p["$pre.host"] = acc.imapHost
            p["$pre.port"] = acc.imapPort.toString()
            // Shorter connect timeout on didamail hosts, which have several candidate
            // ports to fall back to.
            p["$pre.connectiontimeout"] = if (isDidamailHost(acc.imapHost)) "7000" else "12000"
            p["$pre.timeout"] = "25000"
            if (acc.imapSec == SecType.STARTTLS) {
                p["$pre.starttls.enable"] = "true"
                p["$pre.starttls.required"] = "true"
            }
            if (acc.imapSec == SecType.SSL) p["$pre.ssl.enable"] = "true"
            // Google accounts authenticate with XOAUTH2 using the token from credentialFor; all
            // others are limited to PLAIN or LOGIN.
            p["$pre.auth.mechanisms"] = if (acc.authType == "google") "XOAUTH2" else "PLAIN LOGIN"
            p["$pre.ssl.checkserveridentity"] = "true"
        }
        for (pre in listOf("mail.smtp", "mail.smtps")) {
            p["$pre.host"] = acc.smtpHost
            p["$pre.port"] = acc.smtpPort.toString()
            p["$pre.auth"] = "true"
            p["$pre.connectiontimeout"] = if (isDidamailHost(acc.smtpHost)) "7000" else "12000"
            p["$pre.timeout"] = "25000"
            // Fail on a silent/wedged socket during writes instead of blocking indefinitely.
            p["$pre.writetimeout"] = "25000"
            // STARTTLS is required, so credentials/body never travel in plaintext.
            if (acc.smtpSec == SecType.STARTTLS) {
                p["$pre.starttls.enable"] = "true"
                p["$pre.starttls.required"] = "true"
            }
            if (acc.smtpSec == SecType.SSL) p["$pre.ssl.enable"] = "true"
            p["$pre.auth.mechanisms"] = if (acc.authType == "google") "XOAUTH2" else "PLAIN LOGIN"
            p["$pre.ssl.checkserveridentity"] = "true"
        }
        return p
    }

    /**
     * Session.getInstance builds a new session on each call, so the port and security of one
     * candidate never carry over into another attempt.
     */
    private fun session(acc: Account): Session = Session.getInstance(baseProps(acc))

    // Google accounts authenticate with a freshly minted OAuth access token.
    private fun credentialFor(acc: Account, stored: String): String =
        if (acc.authType == "google") GoogleOAuth.freshAccessToken(null, stored) else stored

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device locale. Only the bare
     * domain or a dot-separated subdomain matches, so a host that merely ends with the same
     * letters does not.
     */
    private fun isDidamailHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        return h == "didamail.ir" || h.endsWith(".didamail.ir")
    }

    /**
     * Hosts that don't match get exactly one candidate, the account as saved. For matching hosts
     * the pairs are deduplicated before each becomes an account copy. Example: with a cached 443
     * and a stored 993/SSL, the pairs [443 SSL, 443 SSL, 993 SSL, 993 SSL] shrink to [443 SSL, 993
     * SSL]. A stored port paired with STARTTLS stays a separate candidate even when the port
     * number repeats.
     */
    private fun imapCandidates(acc: Account): List<Account> {
        if (!isDidamailHost(acc.imapHost)) return listOf(acc)
        // The cached winning port is tried first, then 443, 993 and the stored port.
        val cached = imapPortCache[acc.imapHost]
        return listOf(
            cached?.let { it to SecType.SSL },
            443 to SecType.SSL,
            993 to SecType.SSL,
            acc.imapPort to acc.imapSec
        ).filterNotNull().distinct()
            .map { (port, sec) -> acc.copy(imapPort = port, imapSec = sec) }
    }

    /**
     * Same ordering as imapCandidates, with 465 as the fixed implicit-TLS fallback. Only the
     * stored entry keeps the account's own security type.
     */
    private fun smtpCandidates(acc: Account): List<Account> {
        if (!isDidamailHost(acc.smtpHost)) return listOf(acc)
        val cached = smtpPortCache[acc.smtpHost]
        return listOf(
            cached?.let { it to SecType.SSL },
            443 to SecType.SSL,
            465 to SecType.SSL,
            acc.smtpPort to acc.smtpSec
        ).filterNotNull().distinct()
            .map { (port, sec) -> acc.copy(smtpPort = port, smtpSec = sec) }
    }

    /**
     * Last successful port per host name, written by every successful connect and by
     * seedWinningPort. It is read as the first candidate and lives for the life of the process.
     */
    private val imapPortCache = ConcurrentHashMap<String, Int>()
    private val smtpPortCache = ConcurrentHashMap<String, Int>()

    /** Prime the winning-port cache from persisted account values so the first
     *  candidate tried is the known-good one. Ignores non-positive values. */
    fun seedWinningPort(kind: String, host: String, port: Int) {
        if (port <= 0) return
        // Any kind other than "imap" is treated as SMTP.
        if (kind == "imap") imapPortCache[host] = port
        else smtpPortCache[host] = port
    }

    /** Identity for the keep-alive pool: a change of port, security, user or auth
     *  type produces a different key. */
    private fun poolKey(acc: Account) =
        "${acc.id}|${acc.imapHost}|${acc.imapPort}|${acc.imapSec}|${acc.username}|${acc.authType}"

    /** Connect a new IMAPStore, trying each candidate port in turn. An auth failure
     *  stops the search. */
    private fun freshStore(acc: Account, password: String): IMAPStore {
        // The credential is resolved once, before the loop, so every candidate port is tried with
        // the same password or token.
        val cred = credentialFor(acc, password)
        var lastErr: Exception? = null
        for (cand in imapCandidates(acc)) {
            try {
                val ip = if (cand.imapSec == SecType.SSL) "imaps" else "imap"
                val store = session(cand).getStore(ip) as IMAPStore
                store.connect(cand.imapHost, cand.imapPort, cand.username, cred)
                // Recording the port before returning makes the next imapCandidates call try this
                // port first.
                imapPortCache[cand.imapHost] = cand.imapPort
                // Callback failures are swallowed, so a problem persisting the port does not turn
                // a working connection into an error.
                runCatching { onWinningPort?.invoke("imap", cand.imapHost, cand.imapPort) }
                return store
            } catch (e: Exception) {
                lastErr = e
                // An authentication rejection is rethrown at once, since the same credential would
                // be refused on every other port. Network, TLS and other errors move on to the
                // next candidate.
                if (classifySetupError(e) == SetupError.AUTH) throw e
            }
        }
        // When every candidate fails, the error raised is the one from the last candidate tried.
        throw lastErr ?: Exception("imap connect failed")
    }

    /** Open (or reuse) an IMAPStore for this account. Reuses the pooled session
     *  when still connected and recently used; otherwise opens a fresh one and
     *  stores it. Pooled callers MUST pair with [releaseStore] in a finally. */
    private fun connectStore(acc: Account, password: String, pooled: Boolean = true): IMAPStore {
        // Non-pooled callers get their own fresh connection and never take the pool lock.
        if (!pooled) return freshStore(acc, password)
        // The key covers account id, IMAP host, port, security, user name and auth type. Changing
        // any of them gives a new pool entry and a new lock instead of reusing a store connected
        // with the old settings.
        val key = poolKey(acc)
        val lock = poolLocks.computeIfAbsent(key) { newPoolLock(it) }
        // The lock stays held after a successful return and is released only by releaseStore.
        // Because it is reentrant, a thread that calls connectStore twice for one account before
        // releasing needs two releaseStore calls to free it.
        lock.lock()
        try {
            val now = System.currentTimeMillis()
            val existing = pool[key]
            // Worked case: a store used 2 s ago is returned with no round trip. One used 60 s ago
            // is returned only if an INBOX exists() check succeeds. One used 100 s ago, or one
            // that reports it is disconnected, is closed and replaced.
            if (existing != null && existing.store.isConnected
                && now - existing.lastUsed < 90_000L
            ) {
                // Skip the live-verify round-trip on a connection used within the last
                // few seconds; older ones are checked with a cheap INBOX exists().
                val ok = if (now - existing.lastUsed < 3_000L) true
                else runCatching { existing.store.getFolder("INBOX").exists() }.getOrDefault(false)
                if (ok) {
                    existing.lastUsed = now
                    return existing.store
                }
            }
            // An existing entry reaching this point was stale, disconnected or failed the check,
            // so it is removed and closed before a new store is opened.
            if (existing != null) {
                pool.remove(key)
                runCatching { existing.store.close() }
            }
            val store = freshStore(acc, password)
            // The new entry is stamped with the time read at the start of the call, not the time
            // the connection finished.
            pool[key] = Pooled(store, now)
            return store // pool lock held until releaseStore
        } catch (e: Throwable) {
            // Any failure, including one from freshStore, releases the lock here, because the
            // caller gets no store and will never call releaseStore.
            lock.unlock()
            throw e
        }
    }

    /**
     * The key is rebuilt from the account, so the account passed must carry the same host, port,
     * security, user and auth type that were used to connect.
     */
    private fun releaseStore(acc: Account, store: IMAPStore) {
        val key = poolKey(acc)
        try {
            val entry = pool[key]
            // If the store is still the pooled one for this key, just touch its
            // timestamp so the next caller reuses it; otherwise close the stray
            // connection.
            if (entry != null && entry.store === store) {
                entry.lastUsed = System.currentTimeMillis()
                if (!store.isConnected) {
                    pool.remove(key)
                    runCatching { store.close() }
                }
            } else {
                runCatching { store.close() }
            }
        } finally {
            // Unlocking only when the current thread owns the lock keeps this call from throwing
            // IllegalMonitorStateException when the calling thread does not hold it.
            poolLocks[key]?.let { lock -> if (lock.isHeldByCurrentThread) lock.unlock() }
        }
    }

    /**
     * Returns the winning candidate together with its connected transport, so callers can see
     * which port and security actually worked. The port search and the error handling mirror
     * freshStore.
     */
    private fun connectSmtp(acc: Account, password: String): Pair<Account, Transport> {
        val cred = credentialFor(acc, password)
        var lastErr: Exception? = null
        for (cand in smtpCandidates(acc)) {
            try {
                val sp = if (cand.smtpSec == SecType.SSL) "smtps" else "smtp"
                val t = session(cand).getTransport(sp)
                t.connect(cand.smtpHost, cand.smtpPort, cand.username, cred)
                smtpPortCache[cand.smtpHost] = cand.smtpPort
                runCatching { onWinningPort?.invoke("smtp", cand.smtpHost, cand.smtpPort) }
                return cand to t
            } catch (e: Exception) {
                lastErr = e
                if (classifySetupError(e) == SetupError.AUTH) throw e
            }
        }
        throw lastErr ?: Exception("smtp connect failed")
    }

    // ── Setup errors (manual dialog) ─────────────────────────────────────
    // Captures WHY a connection failed so the manual setup screen can explain it.
    enum class SetupError { AUTH, NETWORK, TLS, OTHER }

    /**
     * Walks the exception and its chain of causes, and the first typed match decides the result,
     * so an AuthenticationFailedException wrapped inside another exception still reads as AUTH.
     * Only when no type matches are all collected messages lowercased and searched for phrases,
     * checked in the order AUTH, TLS, NETWORK. Example: an exception whose only message is
     * "Connection timed out" has no typed cause and becomes NETWORK.
     */
    fun classifySetupError(e: Throwable): SetupError {
        var cur: Throwable? = e
        val sb = StringBuilder()
        while (cur != null) {
            when (cur) {
                is AuthenticationFailedException -> return SetupError.AUTH
                is SSLException, is CertificateException -> return SetupError.TLS
                is UnknownHostException, is ConnectException,
                is SocketTimeoutException, is NoRouteToHostException -> return SetupError.NETWORK
            }
            // Messages from every level of the chain are joined with spaces, so a phrase found at
            // any depth counts.
            sb.append(cur.message ?: "").append(' ')
            cur = cur.cause
        }
        val m = sb.toString().lowercase(Locale.ROOT)
        return when {
            "authenticationfailed" in m || "invalid credentials" in m || "application-specific password" in m ||
                "app password" in m || "please log in via your web browser" in m ||
                "imap access is disabled" in m || "username and password not accepted" in m ||
                "invalid_grant" in m || "google_oauth" in m || "535" in m || "authentication failed" in m -> SetupError.AUTH
            "certificate" in m || "ssl" in m || "tls" in m -> SetupError.TLS
            "unknownhost" in m || "timed out" in m || "timeout" in m || "connection refused" in m ||
                "network is unreachable" in m || "couldn't connect" in m || "could not connect" in m -> SetupError.NETWORK
            else -> SetupError.OTHER
        }
    }

    /** SMTP-only probe for the manual-setup screen. Never fetches mail. */
    private fun testSmtp(acc: Account, password: String): Account {
        // Only the connect and authentication steps are exercised. The transport is closed
        // straight away and the candidate that answered is returned.
        val (cand, t) = connectSmtp(acc, password)
        runCatching { t.close() }
        return cand
    }

    /** Connection test. Returns the account rewritten to the winning ports, so the
     *  saved account can be tied to what actually works. */
    fun testConnection(acc: Account, password: String): Account {
        // The IMAP probe uses a non-pooled store, so testing unsaved settings never takes the pool
        // lock and never reuses or replaces a pooled connection.
        val store = connectStore(acc, password, pooled = false)
        try {
            val inbox = store.getFolder("INBOX")
            // A server that connects but has no INBOX still fails the test, because check throws
            // IllegalStateException.
            check(inbox.exists()) { "INBOX missing" }
        } finally {
            runCatching { store.close() }
        }
        // The IMAP test surfaces the winning IMAP port in imapPortCache.
        val wonImap = imapPortCache[acc.imapHost] ?: acc.imapPort
        // Probe the user-typed SMTP first, then ONE same-trust TLS alternative on
        // another port (465-implicit <-> 587-STARTTLS). An AUTH failure means the
        // password is wrong, not the port, so it is rethrown at once.
        return try {
            // The result is the tested SMTP candidate with the winning IMAP port laid over it, so
            // both halves reflect values that worked.
            testSmtp(acc, password).copy(imapPort = wonImap)
        } catch (e: Exception) {
            if (classifySetupError(e) == SetupError.AUTH) throw e
            // Example: a typed 465 that times out is retried once as 587 with STARTTLS, and a
            // typed 587 as 465 with implicit TLS. Any other typed port rethrows the first error.
            val alt = when (acc.smtpPort) {
                465 -> acc.copy(smtpPort = 587, smtpSec = SecType.STARTTLS)
                587 -> acc.copy(smtpPort = 465, smtpSec = SecType.SSL)
                else -> throw e
            }
            try { testSmtp(alt, password).copy(imapPort = wonImap) }
            catch (e2: Exception) {
                if (classifySetupError(e2) == SetupError.AUTH) throw e2
                // IMAP verified; SMTP couldn't be confirmed at either candidate, so
                // keep the typed SMTP values.
                acc.copy(imapPort = wonImap)
            }
        }
    }

    // ── Special-use / folder discovery ──────────────────────────────────

    private fun roleOf(f: IMAPFolder): String {
        // If the attributes can't be read, they count as empty, and the role then comes from the
        // folder's full name through GmailSections.roleFromName.
        val attrs = runCatching { f.attributes?.toList() ?: emptyList() }.getOrDefault(emptyList<String>())
        return GmailSections.roleFromAttributes(attrs) ?: GmailSections.roleFromName(f.fullName)
    }

    /** List mailbox folders for the nav pane / folder picker (LIST "*").
     *  Folders that cannot hold messages and have the "label" role are skipped.
     *  For non-Gmail servers, each folder of the ensureOnServer set whose role is
     *  missing is created on the server. The result is sorted by the section order,
     *  then by display name. */
    fun listFolders(acc: Account, password: String): List<FolderInfo> {
        val store = connectStore(acc, password)
        try {
            // LIST "*" returns every folder at every depth in one call.
            val raw = store.defaultFolder.list("*")
            val out = ArrayList<FolderInfo>()
            for (f in raw) {
                val inf = f as? IMAPFolder ?: continue
                val mbox = runCatching { (inf.type and Folder.HOLDS_MESSAGES) != 0 }.getOrDefault(false)
                // Folders without HOLDS_MESSAGES are still kept unless their role is "label", so
                // parent folders with other roles stay in the list.
                if (!mbox && roleOf(inf) == "label") continue
                val role = roleOf(inf)
                // Only the inbox pays for an unread-count round trip. Every other folder, and an
                // inbox whose count fails, carries -1.
                val unread = if (role == "inbox") runCatching { inf.unreadMessageCount }.getOrDefault(-1) else -1
                out.add(FolderInfo(inf.fullName, inf.name, role, unread))
            }
            // Host names containing gmail or google, in any case, are treated as Gmail, and no
            // folders are ever created for them.
            val isGmail = acc.imapHost.contains("gmail", true) || acc.imapHost.contains("google", true)
            if (!isGmail) {
                for ((nm, rl) in GmailSections.ensureOnServer) {
                    if (out.none { it.role == rl }) {
                        val created = runCatching {
                            val f = store.getFolder(nm)
                            // A folder that already exists under this name counts as created, so
                            // it is added with the required role even though the server listing
                            // gave it a different one.
                            if (!f.exists()) f.create(Folder.HOLDS_MESSAGES) else true
                        }.getOrDefault(false)
                        // A failed create leaves that role missing instead of failing the whole
                        // listing.
                        if (created) out.add(FolderInfo(nm, nm, rl, -1))
                    }
                }
            }
            val order = GmailSections.order
            // Roles absent from GmailSections.order sort after all known roles: with an order of
            // five roles, an unknown role gets index 5. Ties are broken by the lowercased display
            // name.
            return out.sortedWith(compareBy({ order.indexOf(it.role).let { i -> if (i < 0) order.size else i } }, { it.name.lowercase() }))
        } finally { releaseStore(acc, store) }
    }

    /**
     * Returns -1 when the server can't report an unread count, but connection failures still
     * propagate from connectStore.
     */
    fun inboxUnread(acc: Account, password: String): Int {
        val store = connectStore(acc, password)
        try {
            return runCatching { store.getFolder("INBOX").unreadMessageCount }.getOrDefault(-1)
        } finally { releaseStore(acc, store) }
    }

    /** Resolve a role ("sent","archive",...) to a real folder path for this account. */
    fun resolveFolder(acc: Account, folders: List<FolderInfo>, role: String): String? {
        // For the five known roles, a non-blank per-account override wins; the inbox has no
        // override.
        when (role) {
            "sent" -> acc.sentFolder.takeIf { it.isNotBlank() }?.let { return it }
            "archive" -> acc.archiveFolder.takeIf { it.isNotBlank() }?.let { return it }
            "trash" -> acc.trashFolder.takeIf { it.isNotBlank() }?.let { return it }
            "junk" -> acc.junkFolder.takeIf { it.isNotBlank() }?.let { return it }
            "drafts" -> acc.draftsFolder.takeIf { it.isNotBlank() }?.let { return it }
        }
        // First folder with the exact role; otherwise a conventional default name.
        folders.firstOrNull { it.role == role }?.let { return it.path }
        // Every known role has a fallback name, so this returns null only for unrecognised roles.
        // As a result, delete always receives a trash path.
        return when (role) {
            "sent" -> "Sent"; "archive" -> "Archive"; "trash" -> "Trash"
            "drafts" -> "Drafts"; "junk" -> "Junk"; "inbox" -> "INBOX"
            else -> null
        }
    }

    /**
     * Most fields fall back instead of throwing: a failed UID read gives -1, a failed UIDVALIDITY
     * gives 0, and a message with no sent or received date gets 0.
     */
    private fun toHeader(f: IMAPFolder, m: Message): MsgHeader {
        val from = m.from?.firstOrNull() as? InternetAddress
        val uid = runCatching { f.getUID(m) }.getOrDefault(-1L)
        val uv = runCatching { f.getUIDValidity() }.getOrDefault(0L)
        val mid = runCatching { (m as? MimeMessage)?.messageID ?: "" }.getOrDefault("")
        val to = runCatching {
            (m.getRecipients(Message.RecipientType.TO) ?: emptyArray()).joinToString(", ", transform = ToHeaderAddressFormatter)
        }.getOrDefault("")
        // hasAttachments here is judged from the top-level content type alone. fetchBodyInner
        // replaces it with the result of the MIME walk.
        val ct = runCatching { m.contentType?.lowercase(Locale.ROOT) ?: "" }.getOrDefault("")
        return MsgHeader(
            uid = uid,
            uidValidity = uv,
            messageId = mid,
            fromName = from?.personal ?: from?.address ?: "",
            fromEmail = from?.address ?: "",
            to = to,
            subject = runCatching { m.subject ?: "" }.getOrDefault(""),
            dateMillis = runCatching { (m.sentDate ?: m.receivedDate)?.time ?: 0L }.getOrDefault(0L),
            seen = m.isSet(Flags.Flag.SEEN),
            flagged = m.isSet(Flags.Flag.FLAGGED),
            answered = m.isSet(Flags.Flag.ANSWERED),
            hasAttachments = ct.contains("multipart/mixed") || ct.contains("multipart/report"),
            size = runCatching { m.size.toLong() }.getOrDefault(0L)
        )
    }

    /**
     * Batches envelope, flags, content info and size for all the messages into one FETCH, so the
     * getters in toHeader read cached data instead of making a round trip per message. An empty
     * array is skipped.
     */
    private fun fetchProfile(f: IMAPFolder, msgs: Array<Message>) {
        if (msgs.isEmpty()) return
        val fp = FetchProfile()
        fp.add(FetchProfile.Item.ENVELOPE)
        fp.add(FetchProfile.Item.FLAGS)
        fp.add(FetchProfile.Item.CONTENT_INFO)
        fp.add(IMAPFolder.FetchProfileItem.SIZE)
        f.fetch(msgs, fp)
    }

    /** Fetch the newest [count] headers ending before [beforeSeq] (exclusive),
     *  newest-first. Used for initial load (beforeSeq = Int.MAX_VALUE) and paging
     *  (beforeSeq = oldest loaded seq) so big folders never load fully. */
    fun fetchHeaders(acc: Account, password: String, folderPath: String, count: Int, beforeSeq: Int = Int.MAX_VALUE): List<MsgHeader> {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                val total = f.messageCount
                if (total == 0) return emptyList()
                // Sequence numbers start at 1 and rise with arrival. Example: total 500, beforeSeq
                // Int.MAX_VALUE and count 50 give end 500 and start 451; paging with beforeSeq 451
                // then gives messages 401 to 450.
                val end = minOf(total, beforeSeq - 1)
                // A beforeSeq of 1 or less means nothing older remains.
                if (end <= 0) return emptyList()
                val start = maxOf(1, end - count + 1)
                val msgs = f.getMessages(start, end)
                fetchProfile(f, msgs)
                // Messages come back oldest first, so reversing gives newest first.
                return msgs.map { toHeader(f, it) }.reversed()
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    /** Newest page of headers together with the folder's total message count,
     *  read in a single IMAP session. */
    fun fetchHeadersPage(acc: Account, password: String, folderPath: String, count: Int): Pair<List<MsgHeader>, Int> {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                val total = f.messageCount
                if (total == 0) return emptyList<MsgHeader>() to 0
                // Same window arithmetic as fetchHeaders, with the end fixed at the total.
                // Example: total 30 and count 50 give messages 1 to 30.
                val start = maxOf(1, total - count + 1)
                val msgs = f.getMessages(start, total)
                fetchProfile(f, msgs)
                return msgs.map { toHeader(f, it) }.reversed() to total
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    /** Load the next older page BELOW a UID, anchored by UID so it stays correct
     *  after expunges shift sequence numbers. Newest-first. Also returns the
     *  fresh total. */
    fun fetchOlderHeaders(acc: Account, password: String, folderPath: String, count: Int, oldestUid: Long): Pair<List<MsgHeader>, Int> {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                val total = f.messageCount
                val anchor = f.getMessageByUID(oldestUid)
                // When the anchor still exists, the page ends just below its current sequence
                // number. Example: an anchor now at 300 gives end 299, even if earlier expunges
                // moved it.
                val end: Int = if (anchor != null) {
                    anchor.messageNumber - 1
                } else {
                    // Anchor vanished: end at the newest message whose UID is below it.
                    // If nothing older remains, we're at the start of the folder.
                    val older = f.getMessagesByUID(1, oldestUid - 1)
                    if (older.isEmpty()) return emptyList<MsgHeader>() to total
                    older.maxOf { it.messageNumber }
                }
                // end is 0 when the anchor is message 1.
                if (end <= 0) return emptyList<MsgHeader>() to total
                val start = maxOf(1, end - count + 1)
                val msgs = f.getMessages(start, end)
                fetchProfile(f, msgs)
                return msgs.map { toHeader(f, it) }.reversed() to total
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    fun folderTotal(acc: Account, password: String, folderPath: String): Int {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            // The count is read while the folder is open read-only, and close(false) never
            // expunges.
            try { return f.messageCount } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    /** Headers newer than a UID (realtime poll). Ascending UID order. */
    fun headersAfterUid(acc: Account, password: String, folderPath: String, afterUid: Long): List<MsgHeader> {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                val msgs = f.getMessagesByUID(afterUid + 1, UIDFolder.LASTUID)
                fetchProfile(f, msgs)
                // "n:*" always yields the newest message, even when its UID is below n.
                return msgs.map { toHeader(f, it) }.filter { it.uid > afterUid }
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    fun search(acc: Account, password: String, folderPath: String, query: String): List<MsgHeader> {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                // A single OR over sender, subject and body runs the whole match on the server in
                // one SEARCH, with the query text used as given.
                val term = OrTerm(
                    arrayOf<SearchTerm>(FromStringTerm(query), SubjectTerm(query), BodyTerm(query))
                )
                val ids = f.search(term)
                // At most 120 matches are kept, taken from the end of the result array and then
                // reversed for display.
                val msgs = ids.takeLast(120).toTypedArray()
                fetchProfile(f, msgs)
                return msgs.map { toHeader(f, it) }.reversed()
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    // ── Body + MIME walk ────────────────────────────────────────────────

    private class PartWalk {
        // Keep the raw HTML for rendering; the plain-text body is derived from it
        // only if no text/plain part exists.
        var html: String? = null
        var plain: String? = null
        val attachments = ArrayList<AttachmentMeta>()
    }

    /**
     * Depth-first over the MIME tree, numbering parts the way IMAP does: the second child of the
     * first part is "1.2", and a single-part message keeps the empty path. Explicit attachments
     * and inline non-text parts go into the attachment list. The first HTML-looking text becomes
     * html and the first plain text becomes plain; later ones are ignored.
     */
    private fun walk(part: Part, path: String, w: PartWalk) {
        val ct = runCatching { part.contentType?.lowercase(Locale.ROOT) ?: "" }.getOrDefault("")
        val disp = runCatching { part.disposition }.getOrNull()

        if (part.isMimeType("multipart/*")) {
            // A multipart whose content can't be read as a Multipart is skipped entirely, adding
            // neither text nor attachments.
            val mp = part.content as? Multipart ?: return
            for (i in 0 until mp.count) walk(mp.getBodyPart(i), if (path.isEmpty()) "${i + 1}" else "$path.${i + 1}", w)
            return
        }
        // Inline text parts fall through and become body text, while inline images and other
        // inline binaries are listed as attachments.
        if (disp.equals(Part.ATTACHMENT, true) || (disp.equals(Part.INLINE, true) && !ct.startsWith("text/"))) {
            w.attachments.add(AttachmentMeta(path, part.fileName ?: "file", baseMime(ct), part.size.toLong()))
            return
        }
        when {
            part.isMimeType("text/plain") -> {
                if (disp.equals(Part.ATTACHMENT, true)) {
                    w.attachments.add(AttachmentMeta(path, part.fileName ?: "text.txt", "text/plain", part.size.toLong()))
                } else {
                    // Some clients label the HTML part text/plain. If it looks like HTML,
                    // route it as the HTML body so it renders.
                    val body = partText(part)
                    if (HtmlMail.looksLikeHtml(body)) { if (w.html == null) w.html = body }
                    else if (w.plain == null) w.plain = body
                }
            }
            part.isMimeType("text/html") -> {
                if (disp.equals(Part.ATTACHMENT, true)) {
                    w.attachments.add(AttachmentMeta(path, part.fileName ?: "mail.html", "text/html", part.size.toLong()))
                } else if (w.html == null) w.html = partText(part)
            }
            // Other text/* parts: HTML-looking content becomes the html body,
            // otherwise the first non-blank one becomes the plain body.
            ct.startsWith("text/") && !disp.equals(Part.ATTACHMENT, true) -> {
                val body = partText(part)
                when {
                    HtmlMail.looksLikeHtml(body) -> if (w.html == null) w.html = body
                    // Blank bodies are skipped, so a later non-blank part can still become the
                    // plain body.
                    w.plain == null && body.isNotBlank() -> w.plain = body
                }
            }
            else -> w.attachments.add(AttachmentMeta(path, part.fileName ?: "file", baseMime(ct), part.size.toLong()))
        }
    }

    /**
     * Drops parameters: "image/png; name=a.png" becomes "image/png", and an empty type becomes
     * application/octet-stream.
     */
    private fun baseMime(ct: String) = ct.substringBefore(";").trim().ifBlank { "application/octet-stream" }

    /**
     * Depending on the part, JavaMail may hand back text, a stream or bytes. Streams and bytes are
     * decoded with the part's declared charset, and any failure yields an empty string.
     */
    private fun partText(part: Part): String {
        return runCatching {
            when (val c = part.content) {
                is String -> c
                is InputStream -> c.readBytes().toString(charsetOf(part))
                is ByteArray -> String(c, charsetOf(part))
                null -> ""
                else -> c.toString()
            }
        }.getOrDefault("")
    }

    /**
     * Example: 'text/plain; charset="ISO-8859-1"' gives ISO-8859-1. A missing or unknown charset
     * makes Charset.forName throw, and the result falls back to UTF-8.
     */
    private fun charsetOf(part: Part): Charset {
        val ct = runCatching { part.contentType ?: "" }.getOrDefault("")
        val m = Regex("""(?i)charset="?([^";\s]+)""").find(ct)
        return runCatching { Charset.forName(m?.groupValues?.get(1)) }.getOrDefault(Charsets.UTF_8)
    }

    /** HTML -> plain text for preview/reply-quote. */
    fun htmlToText(html: String): String = HtmlMail.htmlToText(html)

    /**
     * Formats each address as "Name <addr>" when it has a personal name, otherwise as the bare
     * address. A failure to read the recipients gives an empty string.
     */
    private fun addrList(m: Message, type: Message.RecipientType): String =
        runCatching {
            (m.getRecipients(type) ?: emptyArray()).joinToString(", ", transform = AddrListAddressFormatter)
        }.getOrDefault("")

    fun fetchBody(acc: Account, password: String, folderPath: String, uid: Long, markSeen: Boolean = true): MsgBody {
        // User-initiated opens (markSeen=true) announce themselves; background opens
        // (markSeen=false) wait up to 30 s while any user open is in progress.
        if (markSeen) userOpensInProgress.incrementAndGet()
        try {
            if (!markSeen) {
                var waited = 0
                // Polls every 40 ms and stops waiting after 30,000 ms of sleep, so a background
                // fetch can be delayed but never waits forever. The counter is checked only before
                // the fetch starts, so a user open that begins later does not pause a fetch
                // already running.
                while (userOpensInProgress.get() > 0 && waited < 30_000) { Thread.sleep(40); waited += 40 }
            }
            return fetchBodyInner(acc, password, folderPath, uid, markSeen)
        } finally {
            // The decrement sits in finally, so a failing user open cannot leave the counter
            // raised and make every background fetch wait its full 30 s.
            if (markSeen) userOpensInProgress.decrementAndGet()
        }
    }

    private fun fetchBodyInner(acc: Account, password: String, folderPath: String, uid: Long, markSeen: Boolean): MsgBody {
        // markSeen=true (user open) uses the pooled per-account session;
        // markSeen=false uses its own fresh connection so it never competes for
        // the pool.
        val store = connectStore(acc, password, pooled = markSeen)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            // READ_WRITE is needed only so the \Seen flag can be stored; background fetches open
            // the folder read-only.
            f.open(if (markSeen) Folder.READ_WRITE else Folder.READ_ONLY)
            try {
                // A UID that no longer exists raises NoSuchElementException instead of returning
                // an empty body.
                val m = f.getMessageByUID(uid) ?: throw NoSuchElementException("message gone")
                // A failure to set \Seen is ignored, so the body still loads.
                if (markSeen) runCatching { m.setFlag(Flags.Flag.SEEN, true) }
                // Prefetch the structure/envelope/flags in one round-trip so the walk
                // and header getters below are served from cache.
                runCatching {
                    val fp = FetchProfile()
                    fp.add(FetchProfile.Item.CONTENT_INFO)
                    fp.add(FetchProfile.Item.ENVELOPE)
                    fp.add(FetchProfile.Item.FLAGS)
                    f.fetch(arrayOf(m), fp)
                }
                val w = PartWalk()
                walk(m, "", w)
                // The HTML is capped at 3,000,000 characters before any plain text is derived from
                // it.
                val html = (w.html ?: "").take(3_000_000)
                // Plain part first; only when missing do we derive text from the HTML.
                val text = w.plain?.takeUnless { it.isBlank() } ?: if (html.isBlank()) "" else htmlToText(html)
                // Runs of whitespace, newlines included, collapse to single spaces before the cut
                // at 140 characters; for example "Hi\n\n  there" becomes "Hi there".
                val snippet = Regex("""\s+""").replace(text, " ").take(140)
                // hasAttachments now comes from the walk, so inline images count as attachments.
                // The To line keeps the addresses here, since replies and reopened drafts reuse it.
                val h = toHeader(f, m).copy(hasAttachments = w.attachments.isNotEmpty(), preview = snippet, to = addrList(m, Message.RecipientType.TO))
                return MsgBody(
                    header = h,
                    cc = addrList(m, Message.RecipientType.CC),
                    bcc = addrList(m, Message.RecipientType.BCC),
                    replyTo = runCatching { (m.replyTo?.firstOrNull() as? InternetAddress)?.address ?: "" }.getOrDefault(""),
                    text = text,
                    html = html,
                    attachments = w.attachments,
                    folder = folderPath,
                )
            } finally { runCatching { f.close(false) } }
        } finally {
            // A markSeen open used the pooled session — return it (not close it) so the
            // next caller reuses the warm connection. The isolated connection is closed.
            if (markSeen) releaseStore(acc, store) else runCatching { store.close() }
        }
    }

    /**
     * Uses the same numbering as walk, so a path stored in AttachmentMeta leads back to the same
     * part. An empty target returns the message itself, and a path that names no part gives null.
     */
    private fun findPart(part: Part, path: String, target: String): Part? {
        if (path == target) return part
        if (part.isMimeType("multipart/*")) {
            val mp = part.content as? Multipart ?: return null
            for (i in 0 until mp.count) {
                val p = if (path.isEmpty()) "${i + 1}" else "$path.${i + 1}"
                findPart(mp.getBodyPart(i), p, target)?.let { return it }
            }
        }
        return null
    }

    fun downloadAttachment(acc: Account, password: String, folderPath: String, uid: Long, partIndex: String): ByteArray {
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(folderPath) as IMAPFolder
            f.open(Folder.READ_ONLY)
            try {
                val m = f.getMessageByUID(uid) ?: throw NoSuchElementException("message gone")
                val part = findPart(m, "", partIndex) ?: throw NoSuchElementException("part gone")
                val out = ByteArrayOutputStream()
                // part.inputStream gives the decoded content and is closed by use; the whole
                // attachment is held in memory.
                part.inputStream.use { it.copyTo(out) }
                return out.toByteArray()
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    // ── Compose (SMTP) + Sent append ────────────────────────────────────

    fun parseAddressList(s: String): List<String> =
        s.split(',', ';', '\n').map { it.trim() }.filter { it.isNotBlank() }

    /**
     * The From name and the subject are encoded as UTF-8. Without attachments the message is a
     * single text part; otherwise it is a multipart with the text first and each attachment after
     * it. saveChanges runs last so headers such as Content-Type match the final structure before
     * the message is sent or appended.
     */
    private fun buildMessage(session: Session, msg: OutMessage): MimeMessage {
        val mm = MimeMessage(session)
        mm.setFrom(InternetAddress(msg.identity.email, msg.identity.name, "UTF-8"))
        addRecipients(mm, msg.to, Message.RecipientType.TO)
        addRecipients(mm, msg.cc, Message.RecipientType.CC)
        addRecipients(mm, msg.bcc, Message.RecipientType.BCC)
        mm.setSubject(msg.subject, "UTF-8")
        if (msg.inReplyTo.isNotBlank()) mm.setHeader("In-Reply-To", msg.inReplyTo)
        if (msg.references.isNotBlank()) mm.setHeader("References", msg.references)
        mm.sentDate = Date()
        if (msg.attachments.isEmpty()) {
            mm.setText(msg.body, "UTF-8")
        } else {
            val mp = MimeMultipart()
            mp.addBodyPart(MimeBodyPart().apply { setText(msg.body, "UTF-8") })
            msg.attachments.forEach { a ->
                mp.addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mimeType))
                    // File names are encoded for MIME headers, so non-ASCII names survive.
                    fileName = MimeUtility.encodeText(a.name, "UTF-8", null)
                })
            }
            mm.setContent(mp)
        }
        mm.saveChanges()
        return mm
    }

    /**
     * Each address is parsed on its own, and one that fails to parse is skipped silently, so a bad
     * entry drops only itself.
     */
    private fun addRecipients(mm: MimeMessage, list: List<String>, type: Message.RecipientType) {
        list.forEach { a -> runCatching { mm.addRecipient(type, InternetAddress(a.trim())) } }
    }

    /** Send via SMTP, then APPEND a copy to the Sent folder (best-effort). */
    fun send(acc: Account, password: String, msg: OutMessage) {
        // The message is built before any connection is opened, so bad identity data fails without
        // touching SMTP.
        val s = session(acc)
        val mm = buildMessage(s, msg)
        // The returned candidate is ignored here; only the connected transport is needed for
        // sending.
        val (_, t) = connectSmtp(acc, password)
        try {
            t.sendMessage(mm, mm.allRecipients)
        } catch (e: Throwable) {
            // Close the transport and surface the error; no automatic resend.
            runCatching { t.close() }
            throw e
        }
        runCatching { t.close() }
        // Saving to Sent is best-effort: any failure in connecting, resolving, creating or
        // appending is swallowed, since the message has already gone out.
        runCatching {
            val store = connectStore(acc, password)
            try {
                val folders = listFoldersInternal(store, acc)
                // Folder roles are read from the server on each send, so a Sent folder created
                // elsewhere is found.
                val sentPath = resolveFolder(acc, folders, "sent") ?: "Sent"
                val sf = store.getFolder(sentPath)
                if (!sf.exists()) sf.create(Folder.HOLDS_MESSAGES)
                // The copy is flagged \Seen before APPEND so it doesn't show as unread in Sent.
                mm.setFlag(Flags.Flag.SEEN, true)
                sf.appendMessages(arrayOf<Message>(mm))
            } finally { releaseStore(acc, store) }
        }
    }

    /**
     * A lighter listing than listFolders, with no filtering, unread counts, creation or sorting;
     * it only feeds resolveFolder.
     */
    private fun listFoldersInternal(store: IMAPStore, acc: Account): List<FolderInfo> {
        return store.defaultFolder.list("*").mapNotNull { it as? IMAPFolder }
            .map { FolderInfo(it.fullName, it.name, roleOf(it)) }
    }

    fun saveDraft(acc: Account, password: String, msg: OutMessage, replaceUid: Long) {
        val s = session(acc)
        val mm = buildMessage(s, msg)
        mm.setFlag(Flags.Flag.DRAFT, true)
        val store = connectStore(acc, password)
        try {
            val folders = listFoldersInternal(store, acc)
            val draftsPath = resolveFolder(acc, folders, "drafts") ?: "Drafts"
            val f = store.getFolder(draftsPath) as IMAPFolder
            if (!f.exists()) f.create(Folder.HOLDS_MESSAGES)
            // The new draft is appended before the old one is removed, so a failure in between
            // leaves two drafts rather than none.
            f.appendMessages(arrayOf<Message>(mm))
            // A replaceUid of 0 or less means there is no earlier draft to replace.
            if (replaceUid > 0) {
                f.open(Folder.READ_WRITE)
                try {
                    f.getMessageByUID(replaceUid)?.let {
                        // expunge removes every message in the folder flagged \Deleted, not only
                        // the replaced draft.
                        it.setFlag(Flags.Flag.DELETED, true); f.expunge()
                    }
                } finally { runCatching { f.close(false) } }
            }
        } finally { releaseStore(acc, store) }
    }

    // ── Mutations ───────────────────────────────────────────────────────

    private fun withFolder(acc: Account, password: String, path: String, write: Boolean,
                           block: (IMAPFolder) -> Unit) {
        // Opens one folder on the pooled store, runs block, then closes the folder without
        // expunging and releases the store, whatever block does.
        val store = connectStore(acc, password)
        try {
            val f = store.getFolder(path) as IMAPFolder
            f.open(if (write) Folder.READ_WRITE else Folder.READ_ONLY)
            try { block(f) } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    /**
     * A UID that no longer exists makes this a silent no-op.
     */
    fun setFlag(acc: Account, password: String, folderPath: String, uid: Long, flag: Flags.Flag, value: Boolean) =
        withFolder(acc, password, folderPath, true) { f ->
            f.getMessageByUID(uid)?.setFlag(flag, value)
        }

    fun move(acc: Account, password: String, fromPath: String, uids: List<Long>, toPath: String) {
        val store = connectStore(acc, password)
        try {
            val target = store.getFolder(toPath)
            // The target is created if it is missing, before any copy is made.
            if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
            val f = store.getFolder(fromPath) as IMAPFolder
            f.open(Folder.READ_WRITE)
            try {
                // UIDs that no longer exist are dropped; if none remain, the source folder is left
                // untouched.
                val msgs = uids.mapNotNull { f.getMessageByUID(it) }.toTypedArray()
                if (msgs.isNotEmpty()) {
                    // Copy first, then flag \Deleted, then expunge: if the copy throws, nothing
                    // has been flagged, so the messages stay in the source.
                    f.copyMessages(msgs, target)
                    for (m in msgs) m.setFlag(Flags.Flag.DELETED, true)
                    f.expunge()
                }
            } finally { runCatching { f.close(false) } }
        } finally { releaseStore(acc, store) }
    }

    /** Delete = move to Trash; when already in Trash (or no Trash is known),
     *  flag \Deleted and expunge in place. */
    fun delete(acc: Account, password: String, fromPath: String, uids: List<Long>) {
        val store = connectStore(acc, password)
        try {
            val folders = listFoldersInternal(store, acc)
            val trash = resolveFolder(acc, folders, "trash")
            // Because resolveFolder always yields a trash path, the in-place branch runs only when
            // deleting from the trash folder itself.
            if (trash != null && trash != fromPath) {
                val target = store.getFolder(trash)
                val f = store.getFolder(fromPath) as IMAPFolder
                f.open(Folder.READ_WRITE)
                try {
                    val msgs = uids.mapNotNull { f.getMessageByUID(it) }.toTypedArray()
                    if (msgs.isNotEmpty()) {
                        f.copyMessages(msgs, target)
                        for (m in msgs) m.setFlag(Flags.Flag.DELETED, true)
                        f.expunge()
                    }
                } finally { runCatching { f.close(false) } }
            } else {
                val f = store.getFolder(fromPath) as IMAPFolder
                f.open(Folder.READ_WRITE)
                try {
                    val msgs = uids.mapNotNull { f.getMessageByUID(it) }
                    for (m in msgs) m.setFlag(Flags.Flag.DELETED, true)
                    // Here expunge runs even when no UID matched, so other messages already
                    // flagged \Deleted in this folder are removed as well.
                    f.expunge()
                } finally { runCatching { f.close(false) } }
            }
        } finally { releaseStore(acc, store) }
    }

    // ── Quota (best-effort) ─────────────────────────────────────────────

    fun quota(acc: Account, password: String): QuotaInfo? {
        val store = connectStore(acc, password)
        try {
            // Tries the quota root named INBOX, then the empty root. A server without quota
            // support throws, which skips to the next root and in the end returns null.
            for (root in listOf("INBOX", "")) {
                val quotas = runCatching { store.getQuota(root) }.getOrNull() ?: continue
                for (q in quotas) {
                    for (r in q.resources) {
                        // Only the STORAGE resource with a positive limit counts; usage and limit
                        // are returned as the server reports them.
                        if (r.name.equals("STORAGE", true) && r.limit > 0) return QuotaInfo(r.usage, r.limit)
                    }
                }
            }
            return null
        } finally { releaseStore(acc, store) }
    }

    // ── IMAP IDLE (realtime) ────────────────────────────────────────────

    /** Blocks while idling INBOX; returns true if a new message arrived. */
    fun idleOnce(acc: Account, password: String): Boolean {
        // A dedicated non-pooled store is used because idle() can block for a long time, and
        // holding the pooled store that long would stall every other call for this account behind
        // the pool lock.
        val store = connectStore(acc, password, pooled = false)
        try {
            val f = store.getFolder("INBOX") as IMAPFolder
            f.open(Folder.READ_ONLY)
            var added = false
            val listener = object : MessageCountAdapter() {
                // Only an added-message notification sets added, so idle ending for any other
                // reason returns false.
                override fun messagesAdded(e: MessageCountEvent) { added = true }
            }
            f.addMessageCountListener(listener)
            try { f.idle(true) }
            finally { runCatching { f.removeMessageCountListener(listener) } }
            // The folder is closed before the store, and a failed close still lets the result be
            // returned.
            runCatching { f.close(false) }
            return added
        } finally { runCatching { store.close() } }
    }
}
