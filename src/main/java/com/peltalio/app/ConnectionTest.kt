/*
 * Wraps the mail engine's connection test so any thrown exception becomes a failed Result. On
 * success, the returned Account may differ from the one passed in.
 */
package com.peltalio.app

/**
 * Tests the connection settings with [pw], returning the effective [Account].
 * Failure is surfaced as a [Result] so the caller can show the setup error
 * instead of saving a broken config.
 */
class ConnectionTest(private val updated: Account, private val pw: String) {
    suspend fun run(): Result<Account> = runCatching { MailEngine.testConnection(updated, pw) }
}
