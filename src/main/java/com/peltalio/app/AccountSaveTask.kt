/*
 * Drives the save flow for edited account settings. It resolves the password, tests the connection
 * on the IO dispatcher, then either writes the tested account back or reports why the test failed.
 * The busy flag is cleared before branching, so it resets on both success and failure.
 */
package com.peltalio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the connection test on the IO dispatcher, then persists the new settings
 * on success or shows the classified setup error on failure.
 */
class AccountSaveTask(
    private val account: Account,
    private val ctx: Context,
    private val passwordState: MutableState<String>,
    private val updated: Account,
    private val busyState: MutableState<Boolean>,
    private val strings: Strings,
    private val onAccountsChanged: () -> Unit,
) {
    suspend fun run() {
        // Google accounts reuse the stored password, while others normalize the typed password
        // against the account email.
        val pw = if (account.authType == "google") Store.passwordOf(ctx, account.id)
            else Autoconfig.normalizePassword(account.email, readPassword(passwordState))
        val result = withContext(Dispatchers.IO) { ConnectionTest(updated, pw).run() }
        writeBusy(busyState, false)
        result.onSuccess { effective ->
            val all = Store.loadAccounts(ctx).map { if (it.id == account.id) effective else it }
            Store.saveAccounts(ctx, all, mapOf(account.id to pw))
            Toast.makeText(ctx, strings.savedOk, Toast.LENGTH_SHORT).show()
            onAccountsChanged()
        }.onFailure { e ->
            val msg = when (MailEngine.classifySetupError(e)) {
                MailEngine.SetupError.AUTH ->
                    if (Autoconfig.isGmail(account.email)) strings.setupAuthGmail else strings.setupAuth
                MailEngine.SetupError.NETWORK -> strings.setupNetwork
                MailEngine.SetupError.TLS -> strings.setupTls
                MailEngine.SetupError.OTHER -> strings.setupFailed
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }
}
