/*
 * Builds a click handler that starts Google sign-in with no account and the prompt select_account
 * consent, so the user chooses an account.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun googleSelectAction(
    scope: CoroutineScope,
    showGoogleChooser: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    s: Strings,
    context: Context,
): () -> Unit = {
    launchGoogle(scope, showGoogleChooser, busy, error, s, context, "", "select_account consent")
}
