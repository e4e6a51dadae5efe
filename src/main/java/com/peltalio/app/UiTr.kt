/*
 * Holds interface translations keyed by language code and English text. It also holds a Compose
 * state counter whose reads recompose readers when it changes.
 */
package com.peltalio.app

import androidx.compose.runtime.mutableStateOf

// حافظهٔ ترجمهٔ رابط: نگاشت «کد زبان | متن انگلیسی» → متن ترجمه‌شده + یک شمارندهٔ
// Compose-reactive برای نسخهٔ ترجمه‌ها.
object UiTr {
    private val versionState = mutableStateOf(0)
    var version: Int
        get() = versionState.value
        set(v) { versionState.value = v }
    val cache = mutableMapOf<String, String>()      // "fa|Reply" → "پاسخ"
    val missing = LinkedHashSet<String>()      // کلیدهای هنوز ترجمه‌نشده

    fun get(code: String, en: String): String? = cache["$code|$en"]
    /** اگر برای متن انگلیسی ترجمه‌ای نباشد، کلید آن در missing ثبت می‌شود. */
    fun register(code: String, en: String) {
        // missing is insertion-ordered, so a repeated request for the same text is kept once, in
        // first-seen order.
        if (get(code, en) == null) missing.add("$code|$en")
    }
}
