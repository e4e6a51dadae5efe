/*
 * Client of the captcha server used by the signup form: a challenge is an id and a PNG of
 * distorted characters; the typed answer, the time taken and the pointer moves are sent back, and
 * an accepted answer makes the challenge id the one-use captcha token the signup request carries.
 * Every call blocks, so it must run off the main thread.
 */
package com.peltalio.app

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Steps of the captcha widget. */
enum class CaptchaState { IDLE, LOADING, CHALLENGE, VERIFYING, DONE }

object CaptchaApi {
    private const val BASE = "https://captcha.example/api/v1"

    class Challenge(val id: String, val image: ImageBitmap)

    private fun request(path: String, body: JSONObject?): DidamailSignupApi.Reply {
        val c = URL(Endpoints.url(BASE + path)).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 20_000
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
        c.disconnect()
        return DidamailSignupApi.Reply(code, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
    }

    /** GET /challenge — null unless the server gave an id and a decodable image. */
    fun fetchChallenge(): Challenge? {
        val r = request("/challenge", null)
        if (r.http != 200) return null
        val png = Base64.decode(r.json.optString("image"), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
        return Challenge(r.json.optString("id"), bmp.asImageBitmap())
    }

    /** POST /verify — an accepted answer comes back as 200 with `captcha_token`. */
    fun verify(id: String, answer: String, tookMs: Long, moves: Int): DidamailSignupApi.Reply =
        request("/verify", JSONObject().put("id", id).put("answer", answer).put("took_ms", tookMs).put("moves", moves))

    /** Whether the server accepted the answer; a connection failure counts as not accepted. */
    fun verifyAnswer(id: String, answer: String, tookMs: Long, moves: Int): Boolean =
        runCatching { verify(id, answer, tookMs, moves) }.getOrNull()
            ?.let { it.http == 200 && it.json.optString("captcha_token").isNotBlank() } ?: false
}
