/*
 * Runs account setup on the IO dispatcher, then applies the result on the caller's context. On
 * success the account is stored, sync and push are restarted and onDone gets the stored account;
 * on failure the error is mapped to a localized message. busy is cleared before either branch, so
 * the form unblocks whatever the outcome.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setupScreenSubmit(
    manual: MutableState<Boolean>, iHost: MutableState<String>,
    iPort: MutableState<String>, iSec: MutableState<SecType>,
    sHost: MutableState<String>, sPort: MutableState<String>,
    sSec: MutableState<SecType>, user: MutableState<String>,
    email: MutableState<String>, name: MutableState<String>,
    pw: MutableState<String>, busy: MutableState<Boolean>,
    context: Context, onDone: (Account) -> Unit,
    s: Strings, error: MutableState<String>, help: MutableState<Boolean>,
) {
    // checkManualAccount returns a Result, so a setup failure comes back as a value for onFailure
    // rather than being thrown here.
    val result = withContext(Dispatchers.IO) {
        checkManualAccount(manual, iHost, iPort, iSec, sHost, sPort, sSec, user, email, name, pw)
    }
    busy.value = false
    result.onSuccess { (acc, password) ->
        val effective = Store.addOrUpdateAccount(context, acc, password)
        // Sync and push restart only after the account is saved, and onDone receives the account
        // returned by the store rather than acc.
        scheduleSync(context)
        restartPush(context)
        onDone(effective)
    }
    result.onFailure { e ->
        error.value =
            when (MailEngine.classifySetupError(e)) {
                // For an auth failure the hint depends on the address: a Gmail address first, then
                // the hard-coded domain, matched after trim and lowercase, else the generic text.
                MailEngine.SetupError.AUTH -> when {
                    Autoconfig.isGmail(email.value) -> s.setupAuthGmail
                    email.value.trim().lowercase().endsWith("@mailhost.example") -> s.setupAuthDidamail
                    else -> s.setupAuth
                }
                MailEngine.SetupError.NETWORK -> s.setupNetwork
                MailEngine.SetupError.TLS -> s.setupTls
                MailEngine.SetupError.OTHER -> s.setupFailed
            }
        // برای حساب‌هایی که رمز برنامه لازم دارند، راهنما را نشان بده
        if (Autoconfig.needsAppPassword(email.value)) help.value = true
    }
}
