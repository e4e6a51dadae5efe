/*
 * Suspending callable that returns every face frame bitmap, loaded from the held Context by
 * YoozFaceFrames.loadAll.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class YoozFaceFramesLoader(private val ctx: Context) {
    suspend operator fun invoke(scope: CoroutineScope): List<ImageBitmap> {
        return YoozFaceFrames.loadAll(ctx)
    }
}
