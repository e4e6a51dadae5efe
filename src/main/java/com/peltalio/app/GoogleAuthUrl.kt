/*
 * Returns the Google authorization URL, or null if authUrl throws.
 */
package com.peltalio.app

import android.content.Context

internal fun googleAuthUrl(context: Context, loginHint: String, promptMode: String): String? =
    runCatching { GoogleOAuth.authUrl(context, loginHint, promptMode) }.getOrNull()
