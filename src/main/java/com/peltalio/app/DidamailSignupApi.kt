/*
 * Sends signup and phone-verification requests to one backend: each endpoint method builds a JSON
 * body and hands it to the shared post helper, which returns the HTTP status with the parsed
 * reply. Non-2xx statuses come back as values, so callers must check Reply.http. Connection and
 * I/O failures still throw out of post. Every call blocks, so it must run off the main thread.
 */
package com.peltalio.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the signup backend. All requests are JSON POST; responses are parsed as
 * JSONObject, falling back to an empty object when the body is missing or not JSON.
 */
object DidamailSignupApi {
    private const val BASE = "https://api.example/api/v1/signup"

    /**
     * http is the raw status code and json the parsed body, or an empty object when no body could
     * be parsed.
     */
    data class Reply(val http: Int, val json: JSONObject)

    private fun post(path: String, body: JSONObject): Reply {
        val c = URL(Endpoints.url(BASE + path)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        /**
         * Timeouts are in milliseconds: 15 seconds to connect and 20 seconds per read. doOutput
         * must be set before the body is written.
         */
        c.connectTimeout = 15_000; c.readTimeout = 20_000; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        /**
         * Kotlin's toByteArray() encodes the JSON text as UTF-8.
         */
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        /**
         * Reading responseCode completes the exchange. A 4xx or 5xx status returns normally here
         * rather than throwing.
         */
        val code = c.responseCode
        /**
         * Error bodies come from errorStream, which may be null, hence the "{}" fallback below.
         */
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
        c.disconnect()
        /**
         * A body that isn't a JSON object, such as an HTML error page, yields an empty JSONObject.
         */
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        return Reply(code, json)
    }

    /** POST /check-address — checks a local part without a captcha. */
    fun checkAddress(localpart: String): Reply =
        post("/check-address", JSONObject().put("localpart", localpart))

    /** POST /request-code — `captchaToken` is sent as `captcha_token`. */
    fun requestCode(
        localpart: String, phone: String, password: String, name: String,
        recoveryEmail: String, twofa: Boolean, idempotencyKey: String, captchaToken: String,
    ): Reply =
        post(
            "/request-code",
            JSONObject()
                .put("captcha_token", captchaToken)
                .put("localpart", localpart)
                .put("phone", phone)
                .put("password", password)
                .put("display_name", name)
                .put("recovery_email", if (recoveryEmail.isBlank()) JSONObject.NULL else recoveryEmail)
                .put("twofa_enabled", twofa)
                .put("twofa_method", if (twofa) "email" else "none")
                .put("idempotency_key", idempotencyKey),
        )

    /** POST /verify — verifies the code for [phone]. */
    fun verify(phone: String, code: String): Reply =
        post("/verify", JSONObject().put("phone", phone).put("code", code))

    /** POST /verify-2fa — verifies the second-factor code. */
    fun verify2fa(phone: String, code: String): Reply =
        post("/verify-2fa", JSONObject().put("phone", phone).put("code", code))

    /**
     * POST /phone-status sends the address as its only field.
     */
    fun phoneStatus(address: String): Reply =
        post("/phone-status", JSONObject().put("address", address))

    /** POST /request-verify-existing — requests a code for an existing address. */
    fun requestVerifyExisting(address: String, phone: String): Reply =
        post("/request-verify-existing", JSONObject().put("address", address).put("phone", phone))

    /** POST /verify-existing — verifies the code for an existing address. */
    fun verifyExisting(address: String, phone: String, code: String): Reply =
        post("/verify-existing", JSONObject().put("address", address).put("phone", phone).put("code", code))
}
