/*
 * Translates text through an online endpoint in pieces and joins the translated segments into one
 * string. It returns null when the input is blank or the combined result is blank.
 */
package com.peltalio.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

// ترجمه‌ی خودکار (گوگل).
object Translator {
    /** متن را به [target] ترجمه می‌کند؛ اگر متن یا نتیجه خالی باشد null برمی‌گرداند. */
    fun translate(text: String, target: String = "fa"): String? {
        if (text.isBlank()) return null
        // متن تکه‌تکه (۱۴۰۰ نویسه‌ای) فرستاده می‌شود و جواب‌های گوگل پشت هم چسبانده می‌شوند.
        val sb = StringBuilder()
        // chunked splits by character count, so 3000 characters make three requests of 1400, 1400
        // and 200. A boundary may fall mid-word or mid-sentence.
        for (chunk in text.chunked(1400)) {
            val q = URLEncoder.encode(chunk, "UTF-8")
            val url = URL(Endpoints.url("https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=$target&dt=t&q=$q"))
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 12000; c.readTimeout = 12000
            c.setRequestProperty("User-Agent", "Mozilla/5.0")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            // ساختار: [[["ترجمه","متن",...], ...], ...] — تکه‌های ترجمه = عنصر [0] هر segment
            val arr = JSONArray(body).getJSONArray(0)
            // A segment that is not an array adds an empty string instead of failing.
            for (i in 0 until arr.length()) sb.append(arr.optJSONArray(i)?.optString(0) ?: "")
        }
        return sb.toString().ifBlank { null }
    }
}
