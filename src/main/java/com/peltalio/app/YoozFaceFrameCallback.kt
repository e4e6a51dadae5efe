/*
 * Frame-clock callback that turns a frame timestamp into a fractional position within the looping
 * face animation. A negative start marks it unset, so the first call stores its own timestamp
 * there and later calls measure elapsed time from it.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal class YoozFaceFrameCallback(
    private val framesState: MutableState<List<ImageBitmap>>,
    private val framePosState: MutableState<Float>,
) : (Long) -> Unit {
    private var start = -1L

    override fun invoke(frameTimeMillis: Long) {
        if (start < 0L) {
            start = frameTimeMillis
        }
        val elapsed = frameTimeMillis - start
        // With 4 frames the cycle is 440, so an elapsed 500 ms gives 60 / 110, about 0.55.
        val cycle = 110L * framesState.value.size

        // Position within the looping frame sequence, one frame per 110 ms
        framePosState.value = (elapsed % cycle) / 110.0f
    }
}
