/*
 * Runs fetchGoogleAccountOnIo on the IO dispatcher and returns its Result unchanged, which keeps
 * network work off the caller's thread.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchGoogleAccount(
    context: Context,
    uri: Uri,
    name: MutableState<String>,
): Result<Pair<Account, String>> = withContext(Dispatchers.IO) {
    fetchGoogleAccountOnIo(context, uri, name)
}
