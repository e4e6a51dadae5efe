/*
 * Decodes numbered face frames from app assets into Compose bitmaps and keeps them in volatile
 * fields. A separate poster frame reuses the first loaded frame when one exists.
 */
package com.peltalio.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** قاب‌های چهرهٔ /yooz از assets/yoozf — سینگلتونِ کَش‌شده. */
internal object YoozFaceFrames {
    @Volatile private var cache: List<ImageBitmap>? = null
    @Volatile private var poster: ImageBitmap? = null
    private fun decode(ctx: Context, i: Int): ImageBitmap? = try {
        // Indexes below ten get a leading zero, so 4 gives yoozf/f04.webp. A missing or
        // undecodable asset yields null.
        val n = "yoozf/f" + (if (i < 10) "0" else "") + i + ".webp"
        ctx.assets.open(n).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    } catch (_: Exception) { null }
    /** تک‌فریمِ پوسترِ /yooz (f00) — کش می‌شود. */
    fun poster(ctx: Context): ImageBitmap? = poster ?: (cache?.firstOrNull() ?: decode(ctx, 0))?.also { poster = it }
    fun loadAll(ctx: Context): List<ImageBitmap> {
        cache?.let { return it }
        val out = ArrayList<ImageBitmap>()
        // Only every fourth index from 0 to 96 is tried, at most 25 frames. Missing frames are
        // skipped.
        for (i in 0 until 100 step 4) decode(ctx, i)?.let { out.add(it) }
        // کمتر از ۸ قاب یعنی مجموعه ناقص است؛ فهرست خالی برمی‌گردد.
        val result: List<ImageBitmap> = if (out.size >= 8) out else emptyList()
        // An empty result is not cached, so a later call tries decoding again.
        if (result.isNotEmpty()) cache = result
        return result
    }
}
