/*
 * Translates the current body's cleaned text to the language code, returning null whenever
 * anything throws.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import com.peltalio.app.core.AppLanguage

class TranslateTextTask(
    private val lang: AppLanguage,
    private val body: MutableState<MsgBody?>
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return runCatching {
            // A null body still calls translate, with an empty source string.
            val src = body.value?.let { HtmlTextTask(it)() }.orEmpty()
            Translator.translate(src, lang.code)
        }.getOrNull()
    }
}
