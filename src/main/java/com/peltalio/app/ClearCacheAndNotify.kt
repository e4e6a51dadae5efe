/*
 * Deletes cache files off the main thread, then updates the shown size and toasts.
 */
package com.peltalio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete cache files then refresh size + toast. */
internal suspend fun clearCacheAndNotify(ctx: Context, s: Strings, cacheSize: MutableState<Long>) {
    withContext(Dispatchers.IO) { CacheClearer(ctx).clear() }
    // Back on the caller's context, so the state write and toast stay off IO.
    cacheSize.value = 0L
    Toast.makeText(ctx, s.cacheCleared, Toast.LENGTH_SHORT).show()
}
