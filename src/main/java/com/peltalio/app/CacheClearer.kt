/*
 * Exposes wiping the whole cache as a suspending call.
 */
package com.peltalio.app

import android.content.Context

/**
 * Clears all cached data for [ctx].
 */
class CacheClearer(private val ctx: Context) {
    suspend fun clear() = Cache.clearAll(ctx)
}
