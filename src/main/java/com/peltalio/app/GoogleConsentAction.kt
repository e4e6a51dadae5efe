/*
 * Builds a click handler that starts Google sign-in for a given account, passing acc and the
 * prompt mode consent to launchGoogle.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun googleConsentAction(
    acc: String,
    scope: CoroutineScope,
    showGoogleChooser: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    s: Strings,
    context: Context,
): () -> Unit = {
    launchGoogle(scope, showGoogleChooser, busy, error, s, context, acc, "consent")
}
