/*
 * Builds a candidate account from setup-form state, using either the manually entered server
 * fields or autoconfig discovery on the email, and then tests the connection. Success pairs the
 * account with the password that was actually used, and any thrown error becomes a failed Result.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun checkManualAccount(
    manual: MutableState<Boolean>,
    imapHost: MutableState<String>,
    imapPort: MutableState<String>,
    imapSec: MutableState<SecType>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    smtpSec: MutableState<SecType>,
    username: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    password: MutableState<String>,
): Result<Pair<Account, String>> = try {
    val guess = if (manual.value) {
        // Blank or non-numeric ports fall back to 993 for IMAP and 465 for SMTP, and a blank
        // username falls back to the email.
        ServerGuess(
            imapHost.value, imapPort.value.toIntOrNull() ?: 993, imapSec.value,
            smtpHost.value, smtpPort.value.toIntOrNull() ?: 465, smtpSec.value,
            username.value.ifBlank { email.value },
        )
    } else {
        Autoconfig.discover(email.value)
    }
    val acc = Account(
        id = UUID.randomUUID().toString(),
        email = email.value,
        displayName = name.value.ifBlank { email.value.substringBefore("@") },
        username = guess.username,
        imapHost = guess.imapHost, imapPort = guess.imapPort, imapSec = guess.imapSec,
        smtpHost = guess.smtpHost, smtpPort = guess.smtpPort, smtpSec = guess.smtpSec,
        identities = listOf(Identity(name.value.ifBlank { email.value.substringBefore("@") }, email.value)),
    )
    // The normalized password, not the raw input, is both tested and returned.
    val pw = Autoconfig.normalizePassword(email.value, password.value)
    Result.success(MailEngine.testConnection(acc, pw) to pw)
} catch (e: Throwable) {
    Result.failure(e)
}
