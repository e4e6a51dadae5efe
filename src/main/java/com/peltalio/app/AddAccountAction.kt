/*
 * Wraps onAddAccount as a no-argument function object that forwards each invocation.
 */
package com.peltalio.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

        internal class AddAccountAction(private val onAddAccount: () -> Unit) : () -> Unit {
                  override fun invoke() {
                    onAddAccount()
                  }
                }

/*
 * Builds a click handler that hides the Google chooser and opens the system add-account settings
 * screen, limited to the com.google account type.
 */
internal fun addGoogleAccountAction(
    showGoogleChooser: MutableState<Boolean>,
    addAccountLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    s: Strings,
    context: Context,
): () -> Unit = {
    showGoogleChooser.value = false
    val intent = Intent("android.settings.ADD_ACCOUNT_SETTINGS")
        .putExtra("account_types", arrayOf("com.google"))
    runCatching { addAccountLauncher.launch(intent) }
        .onFailure {
            // If launch throws, for example ActivityNotFoundException when nothing handles the
            // action, sign-in falls back to launchGoogle with no account and the consent prompt.
            launchGoogle(scope, showGoogleChooser, busy, error, s, context, "", "consent")
        }
}
