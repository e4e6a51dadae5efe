/*
 * Exposes the total cache size in bytes as a suspending call.
 */
package com.peltalio.app

import android.content.Context

/**
 * Computes the on-disk cache size for [ctx].
 */
class CacheSizeLoader(private val ctx: Context) {
    suspend fun load(): Long = Cache.cacheSizeBytes(ctx)
}
