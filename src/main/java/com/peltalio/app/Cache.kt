package com.peltalio.app

import android.content.Context
import com.peltalio.app.core.HtmlMail
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mail cache in device storage, encrypted (Store.encryptBytes).
 * What is cached is content that was read (headers + text).
 *
 * MEMORY: bodies are not kept in an unbounded HashMap.
 * An in-memory LRU (LinkedHashMap accessOrder=true, size/count cap) keeps only
 * the hottest mails warm, so that the heap does not grow without bound.
 */
object Cache {
  // ~24 MB rough heap cap or 48 mails; whichever is reached first evicts the oldest.
  private const val MEM_CAP_BYTES = 24L * 1024 * 1024
  /**
   * Eviction in putMem runs while either cap is exceeded, so whichever limit is hit first decides:
   * 48 small mails can fill the map long before the 24 MB (25165824 bytes) cap is reached.
   */
  private const val MEM_CAP_COUNT = 48

  // Key: "account/folder/uidValidity/uid". Zugriff immer unter Synchronisation (memBody/putMem).
  private val memBodies = LinkedHashMap<String, MsgBody>(MEM_CAP_COUNT, 0.75f, true)
  /**
   * Running total of bodyBytes over all entries in memBodies. It must be adjusted on every insert
   * and removal, or the byte cap drifts.
   */
  private var memBytes = 0L

  /**
   * A rough heap estimate rather than an exact size: two bytes per UTF-16 char of text, html and
   * subject, plus a flat 4096 for object overhead. For example, 1000 text chars, 3000 html chars
   * and a 50-char subject give 8000 + 100 + 4096 = 12196.
   */
  private fun bodyBytes(b: MsgBody): Long =
    ((b.text.length + b.html.length) * 2L) + ((b.header.subject.length) * 2L) + 4096L

  /**
   * The key includes uidValidity, so after the server resets UIDs an old uid can never hit a stale
   * body.
   */
  private fun memKey(accountId: String, folder: String, uidValidity: Long, uid: Long) =
    "$accountId/$folder/$uidValidity/$uid"

  /** LRU access (marks the entry as "recently used"). Synchronized. */
  @Synchronized
  fun memBody(accountId: String, folder: String, uidValidity: Long, uid: Long): MsgBody? =
    memBodies[memKey(accountId, folder, uidValidity, uid)]

  /** Adds, then evicts until under the size/count cap. Synchronized. */
  @Synchronized
  private fun putMem(accountId: String, folder: String, body: MsgBody) {
    // Any previous entry under this key is removed first and its size subtracted, so re-putting
    // the same mail never counts its bytes twice.
    val key = memKey(accountId, folder, body.header.uidValidity, body.header.uid)
    memBodies.remove(key)?.let { memBytes -= bodyBytes(it) }
    val sz = bodyBytes(body)
    if (sz > MEM_CAP_BYTES) return // A single mail larger than the whole cap → not kept warm
    memBodies[key] = body
    memBytes += sz
    // Drop the oldest (lowest accessOrder) until we are under both caps.
    val it = memBodies.entries.iterator()
    // With accessOrder=true the iterator starts at the least recently used entry, and the
    // just-inserted body sits last. Because sz is at most the cap, the loop always stops before
    // removing it. At 49 entries exactly one, the oldest, is dropped.
    while ((memBytes > MEM_CAP_BYTES || memBodies.size > MEM_CAP_COUNT) && it.hasNext()) {
      val e = it.next()
      memBytes -= bodyBytes(e.value)
      it.remove()
    }
  }

  /** Clears one account's memory cache (on reset/removal, so nothing leaks across accounts). */
  @Synchronized
  fun evictAccountMem(accountId: String) {
    // Matching on "$accountId/" with the slash keeps an account "a1" from also evicting the
    // entries of "a10".
    val it = memBodies.entries.iterator()
    while (it.hasNext()) {
      val e = it.next()
      if (e.key.startsWith("$accountId/")) { memBytes -= bodyBytes(e.value); it.remove() }
    }
  }

  // Accounts whose old body/attachment files this process has already deleted,
  // so that the sweep runs only ONCE per process (not on every loadBody).
  private val legacyPurged = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

  /**
   * Called by every path, header and body operation. mkdirs runs each time, so the directory
   * exists even after clearAccount or clearAll deleted it.
   */
  private fun dir(ctx: Context, accountId: String): File {
    val d = File(ctx.filesDir, "mailcache/$accountId")
    d.mkdirs()
    // b2_/a2_ (folder-namespaced) stay; old b_/a_ files are deleted, once per account.
    if (legacyPurged.add(accountId)) runCatching {
      d.listFiles()?.forEach { f -> val n = f.name; if ((n.startsWith("b_") && !n.startsWith("b2_")) || (n.startsWith("a_") && !n.startsWith("a2_"))) f.delete() }
    }
    return d
  }

  // Names in ASCII for file names (umlauts etc. replaced).
  private fun fileSafe(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

  // Folder identity for file names: prefix + SHA-256(name), 16 hex = 64 bits.
  private fun folderTag(folder: String): String {
    // The hash keeps apart folder names that fileSafe maps to the same text, such as "A/B" and "A:B",
    // which both become "A_B".
    val h = MessageDigest.getInstance("SHA-256").digest(folder.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }.take(16)
    return fileSafe(folder).take(40) + "_" + h
  }

  // b2_: ordner-namespaced Body-Dateiname (verhindert Kollision zwischen Ordnern).
  private fun bodyFile(ctx: Context, accountId: String, folder: String, uidValidity: Long, uid: Long) =
    File(dir(ctx, accountId), "b2_${folderTag(folder)}_${uidValidity}_$uid.json.gz.enc")

  /**
   * Checks only that a body is in memory or that its file exists. The file is not decrypted, and
   * the folder scope check in loadBody is not applied.
   */
  fun hasBody(ctx: Context, accountId: String, folder: String, uidValidity: Long, uid: Long): Boolean =
    memBody(accountId, folder, uidValidity, uid) != null || bodyFile(ctx, accountId, folder, uidValidity, uid).exists()

  /**
   * The short JSON keys must match the ones read back in loadHeaders.
   */
  fun saveHeaders(ctx: Context, accountId: String, folder: String, headers: List<MsgHeader>) {
    val arr = JSONArray()
    headers.forEach { h ->
      arr.put(JSONObject().put("uid", h.uid).put("uidv", h.uidValidity).put("mid", h.messageId)
        .put("fn", h.fromName).put("fe", h.fromEmail).put("to", h.to).put("sub", h.subject)
        .put("date", h.dateMillis).put("seen", h.seen).put("flag", h.flagged)
        .put("ans", h.answered).put("att", h.hasAttachments).put("size", h.size).put("prev", h.preview))
    }
    // The encrypted file is written before the plaintext file is deleted. If encryption or writing
    // throws, the legacy plaintext copy stays in place.
    File(dir(ctx, accountId), "h_${folderTag(folder)}.json.enc").writeBytes(Store.encryptBytes(arr.toString().toByteArray(Charsets.UTF_8)))
    // Alte Klartext-Datei entfernen, falls noch vorhanden (Migration).
    File(dir(ctx, accountId), "h_${fileSafe(folder)}.json").delete()
  }

  fun loadHeaders(ctx: Context, accountId: String, folder: String): List<MsgHeader> {
    val encFile = File(dir(ctx, accountId), "h_${folderTag(folder)}.json.enc")
    val plainFile = File(dir(ctx, accountId), "h_${fileSafe(folder)}.json")
    val text = when {
      // The encrypted file takes precedence. A failed decrypt or read yields null, which the elvis
      // below turns into an empty list.
      encFile.exists() -> runCatching { String(Store.decryptBytes(encFile.readBytes()), Charsets.UTF_8) }.getOrNull()
      plainFile.exists() -> runCatching { plainFile.readText() }.getOrNull() // Altbestand (Migration)
      else -> return emptyList()
    } ?: return emptyList()
    // uid and uidv are read with getLong, so one entry missing either field makes the whole parse
    // fail and returns an empty list. The other fields fall back to defaults.
    val parsed = runCatching {
      val arr = JSONArray(text)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        MsgHeader(o.getLong("uid"), o.getLong("uidv"), o.optString("mid"), o.optString("fn"), o.optString("fe"), o.optString("to"), o.optString("sub"), o.optLong("date"), o.optBoolean("seen"), o.optBoolean("flag"), o.optBoolean("ans"), o.optBoolean("att"), o.optLong("size"), o.optString("prev"))
      }
    }.getOrDefault(emptyList())
    // Migrate legacy (plaintext) data once: encrypt, then delete the plaintext.
    if (!encFile.exists() && parsed.isNotEmpty()) runCatching {
      saveHeaders(ctx, accountId, folder, parsed)
    }
    return parsed
  }

  fun saveBody(ctx: Context, accountId: String, folder: String, body: MsgBody) {
    val h = body.header
    val atts = JSONArray()
    body.attachments.forEach { atts.put(JSONObject().put("pi", it.partIndex).put("fn", it.fileName).put("mt", it.mimeType).put("size", it.size)) }
    // Uses the same short keys as the header list, plus cc, bcc, reply-to, both bodies and
    // attachment metadata.
    val o = JSONObject().put("uid", h.uid).put("uidv", h.uidValidity).put("mid", h.messageId)
      .put("folder", folder) // Scope: where the body belongs (checked on load).
      .put("fn", h.fromName).put("fe", h.fromEmail).put("to", h.to).put("cc", body.cc).put("bcc", body.bcc).put("rt", body.replyTo)
      .put("sub", h.subject).put("date", h.dateMillis).put("seen", h.seen).put("flag", h.flagged).put("ans", h.answered)
      .put("att", h.hasAttachments).put("size", h.size).put("prev", h.preview).put("text", body.text).put("html", body.html).put("atts", atts)
    // Compression has to come before encryption, because ciphertext no longer compresses.
    val gz = ByteArrayOutputStream()
    GZIPOutputStream(gz).use { it.write(o.toString().toByteArray(Charsets.UTF_8)) }
    bodyFile(ctx, accountId, folder, h.uidValidity, h.uid)
      .writeBytes(Store.encryptBytes(gz.toByteArray())) // compressed, then encrypted
    // Frisch gespeicherten Body gleich warm halten (LRU).
    putMem(accountId, folder, body.copy(folder = folder))
    // Cap: no more than 300 mail files; the oldest are deleted.
    runCatching {
      // Only b2_ body files count toward the limit, sorted oldest first by modification time. With
      // 305 files, the 5 oldest are deleted.
      val all = dir(ctx, accountId).listFiles { f -> f.name.startsWith("b2_") }?.sortedBy { it.lastModified() } ?: emptyList()
      if (all.size > 300) all.take(all.size - 300).forEach { it.delete() }
    }
  }

  fun loadBody(ctx: Context, accountId: String, folder: String, uidValidity: Long, uid: Long): MsgBody? {
    // A memory hit returns at once and refreshes the entry's LRU position, skipping decryption and
    // decompression.
    memBody(accountId, folder, uidValidity, uid)?.let { return it }
    val f = bodyFile(ctx, accountId, folder, uidValidity, uid)
    if (!f.exists()) return null
    val body = runCatching {
      // Decrypt, then gunzip, then decode UTF-8, the exact reverse of saveBody. Any failure along
      // the way makes body null.
      val raw = GZIPInputStream(ByteArrayInputStream(Store.decryptBytes(f.readBytes()))).readBytes().toString(Charsets.UTF_8)
      val o = JSONObject(raw)
      // Scope check: the body must come from the same folder the caller asks for.
      if (o.optString("folder") != folder) return@runCatching null
      val atts = ArrayList<AttachmentMeta>()
      val aa = o.optJSONArray("atts") ?: JSONArray()
      for (i in 0 until aa.length()) { val x = aa.getJSONObject(i); atts.add(AttachmentMeta(x.optString("pi"), x.optString("fn"), x.optString("mt"), x.optLong("size"))) }
      // Health: older/faulty cached bodies may have HTML in the preview or text field
      // (raw markup in running text); HTML found is turned into text here.
      var preview = o.optString("prev")
      if (HtmlMail.looksLikeHtml(preview)) {
        preview = HtmlMail.htmlToText(preview)
      }
      val h = MsgHeader(o.getLong("uid"), o.getLong("uidv"), o.optString("mid"), o.optString("fn"), o.optString("fe"), o.optString("to"), o.optString("sub"), o.optLong("date"), o.optBoolean("seen"), o.optBoolean("flag"), o.optBoolean("ans"), o.optBoolean("att"), o.optLong("size"), preview)
      val cc = o.optString("cc"); val bcc = o.optString("bcc"); val rt = o.optString("rt")
      // For caches without a real "html" field, HTML in the text field is turned into text.
      var text = o.optString("text")
      // The conversion applies only when there is no separate html field, so a text field that
      // merely resembles HTML alongside real html is kept unchanged.
      val hasRealHtml = o.optString("html").isNotBlank()
      if (!hasRealHtml && HtmlMail.looksLikeHtml(text)) {
        text = HtmlMail.htmlToText(text)
      }
      // Backwards compatibility for bodies from older caches:
      // when there is no html field but the text field holds HTML, we pass that on
      // as html. (The text snapshot was already cleaned of markup above.)
      val htmlField = o.optString("html")
      // Re-reads the raw text field, because the text variable has already been converted and no
      // longer contains the markup.
      val htmlFinal = if (htmlField.isNotBlank()) htmlField
                       else { val t = o.optString("text"); if (HtmlMail.looksLikeHtml(t)) t else "" }
      MsgBody(h, cc, bcc, rt, text, htmlFinal, atts, folder)
    }.getOrNull()
    // Aus dem Flash in den Mem-LRU heben.
    if (body != null) putMem(accountId, folder, body)
    return body
  }

  // a2_: folder-namespaced attachment name (otherwise a part with the same index in
  // another folder overwrites the first one's). partIndex sanitised by fileSafe() (no path separator).
  fun attachmentFile(ctx: Context, accountId: String, folder: String, uidValidity: Long, uid: Long, partIndex: String): File =
    File(dir(ctx, accountId), "a2_${folderTag(folder)}_${uidValidity}_${uid}_${fileSafe(partIndex)}")

  // Speicherverbrauch des Caches (Summe aller Dateien).
  fun cacheSizeBytes(ctx: Context): Long {
    // Covers every account and every file type: header lists, bodies and attachments.
    val root = File(ctx.filesDir, "mailcache")
    if (!root.exists()) return 0L
    var total = 0L
    root.walkTopDown().forEach { if (it.isFile) total += it.length() }
    return total
  }

  // delete all local mail files (reset)
  fun clearAll(ctx: Context) {
    File(ctx.filesDir, "mailcache").deleteRecursively()
    // The map is cleared under the object lock that memBody and putMem also hold, so no put can
    // interleave with the reset.
    synchronized(this) { memBodies.clear(); memBytes = 0L }
  }

  // delete only ONE account locally (files + memory cache)
  fun clearAccount(ctx: Context, accountId: String) {
    // Files are deleted first, and then the memory entries. Otherwise memBody would still return
    // this account's bodies.
    File(ctx.filesDir, "mailcache/$accountId").deleteRecursively()
    evictAccountMem(accountId)
  }
}
