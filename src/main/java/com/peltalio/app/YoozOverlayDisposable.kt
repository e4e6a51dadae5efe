/*
 * Dispose result that first stops any ongoing speech, then shuts down the held TextToSpeech
 * engine.
 */
package com.peltalio.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

internal class YoozOverlayDisposable(private val engine: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
        engine.shutdown()
    }
}
