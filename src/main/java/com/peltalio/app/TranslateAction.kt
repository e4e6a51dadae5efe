/*
 * Runs the translation on the IO dispatcher, then updates Compose state on the caller's context:
 * translating is cleared, and either the result is stored or an error toast appears.
 */
package com.peltalio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.peltalio.app.core.AppLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TranslateAction(
    private val ctx: Context,
    private val lang: AppLanguage,
    private val body: MutableState<MsgBody?>,
    private val translating: MutableState<Boolean>,
    private val translated: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val out = withContext(Dispatchers.IO) { TranslateTextTask(lang, body).invoke() }
        // Cleared before the result is checked, so the busy state ends on both success and
        // failure.
        translating.value = false
        // A failed attempt leaves any earlier value in translated untouched.
        if (out != null) translated.value = out
        else Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show()
    }
}
