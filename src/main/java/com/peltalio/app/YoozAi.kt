/*
 * Posts a chat message, the mailbox credentials and optional context as JSON to a server endpoint,
 * and returns the trimmed reply. Every failure becomes an IllegalStateException carrying one of a
 * fixed set of short codes, so callers can match on the message. deviceId creates a random UUID on
 * first use and keeps it in private preferences.
 */
package com.peltalio.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

// ─── YoozAi — هوش مصنوعیِ آنلاین (/yooz) ───
object YoozAi {
    private fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("dmail_yooz", Context.MODE_PRIVATE)
        var id = p.getString("device", "") ?: ""
        // A stored value shorter than eight characters, including the empty default, is replaced
        // by a fresh UUID. apply saves it asynchronously.
        if (id.length < 8) { id = UUID.randomUUID().toString(); p.edit().putString("device", id).apply() }
        return id
    }

    /** پیام را می‌فرستد و پاسخ سرور را برمی‌گرداند. خطا IllegalStateException با کدِ کوتاه:
     *  not_connected | daily_limit | busy | yooz_blocked | unavailable */
    fun ask(ctx: Context, message: String, context: String?, mailbox: String?, mailboxPassword: String?): String {
        // This check runs before any network work, so missing credentials fail fast with
        // not_connected.
        if (mailbox.isNullOrBlank() || mailboxPassword.isNullOrBlank()) throw IllegalStateException("not_connected")
        val body = JSONObject()
            .put("mailbox", mailbox)
            .put("password", mailboxPassword)
            .put("message", message)
            .put("context", context ?: "")
            .toString()
        val conn = (URL(Endpoints.url("https://mail.example/api/v1/mail/yooz")).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 90000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        // A non-2xx response puts its body on errorStream, which may be null. The null-safe read
        // then yields an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val txt = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // An unparsable body or an unknown error string maps to unavailable; for example,
            // error "quota" becomes unavailable.
            val err = runCatching { JSONObject(txt).optString("error") }.getOrDefault("")
            val e = when (err) {
                "not_connected" -> "not_connected"; "daily_limit" -> "daily_limit"
                "busy" -> "busy"; "yooz_blocked" -> "yooz_blocked"; else -> "unavailable"
            }
            throw IllegalStateException(e)
        }
        val reply = JSONObject(txt).optString("reply").trim()
        // A 2xx response with an absent or blank reply field is also reported as unavailable.
        if (reply.isBlank()) throw IllegalStateException("unavailable")
        return reply
    }
}
