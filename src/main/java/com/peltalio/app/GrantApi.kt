/*
 * Sends a pending grant token together with the mailbox email and password as one JSON POST, then
 * turns the outcome into a message for the user. Any 2xx means success and returns null. Three
 * known codes in the body's "error" field get their own messages, any other failure gets a generic
 * one, and any thrown exception gets a network message.
 */
package com.peltalio.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** API تأیید دسترسی. یک درخواست معلق را با
 *  اثبات مالکیت صندوق (ایمیل+رمز) تأیید می‌کند. */
object GrantApi {
    private const val URL_GRANT = "https://chat-service.example/api/v1/connected-apps/grant"

    /** برمی‌گرداند: null = موفق؛ وگرنه متن خطای فارسیِ کاربرپسند. */
    fun confirm(token: String, email: String, password: String): String? = try {
        val c = URL(Endpoints.url(URL_GRANT)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject()
            .put("token", token).put("email", email).put("password", password).toString()
        c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // For status 400 and above the body comes from errorStream, because reading inputStream
        // would throw and lose the error code.
        val stream = if (code >= 400) c.errorStream else c.inputStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // A non-JSON or empty body yields "", which leads to the generic message.
        val err = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
        when {
            // Status is checked before the error field, so a 2xx reply counts as success even if
            // its body carries an error.
            code in 200..299 -> null
            err == "mailbox_mismatch" ->
                "این صندوق به یه حساب دیدارای دیگه وصله."
            err == "mailbox_password_invalid" ->
                "رمز این صندوق درست نیست؛ یه بار توی دیدامیل واردش شو و از دیدارا دوباره «اتصال» رو بزن."
            err == "grant_token_invalid" ->
                "این درخواست منقضی شده. از دیدارا دوباره دکمه «اتصال» رو بزن."
            else -> "انجام نشد؛ دوباره تلاش کن."
        }
    } catch (_: Exception) {
        "به سرور نرسیدم؛ اینترنت رو چک کن و دوباره تلاش کن."
    }
}
