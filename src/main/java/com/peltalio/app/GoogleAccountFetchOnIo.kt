/*
 * Completes a Google sign-in from a redirect URI. The returned email drives autoconfig discovery
 * of server settings, a new account is built from them, and the connection is tested with the
 * refresh token. Any thrown error becomes a failed Result.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun fetchGoogleAccountOnIo(
    context: Context,
    uri: Uri,
    name: MutableState<String>,
): Result<Pair<Account, String>> = try {
    val g = GoogleOAuth.handleRedirect(context, uri)
    val guess = Autoconfig.discover(g.email)
    val display = g.name.ifBlank { name.value }.ifBlank { g.email.substringBefore("@") }
    val acc = Account(
        id = UUID.randomUUID().toString(),
        email = g.email,
        displayName = display,
        username = g.email,
        imapHost = guess.imapHost,
        imapPort = guess.imapPort,
        imapSec = guess.imapSec,
        smtpHost = guess.smtpHost,
        smtpPort = guess.smtpPort,
        smtpSec = guess.smtpSec,
        identities = listOf(Identity(display, g.email)),
        authType = "google",
    )
    Result.success(MailEngine.testConnection(acc, g.refreshToken) to g.refreshToken)
} catch (e: Throwable) {
    Result.failure(e)
}
