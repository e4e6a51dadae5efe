/*
 * Wraps the compose screen's state holders, account credentials and ComposeInit into a no-argument
 * function object, so this step can be passed wherever a () -> Unit callback is expected. Each
 * invocation forwards every captured value to saveDraftAndExit. The MutableState holders
 * themselves are passed rather than their values, so edits made after construction are still
 * visible.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// Saves the current message as a draft and leaves the compose screen.
internal class SaveDraftAction(
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val attachments: SnapshotStateList<OutAttachment>,
    private val toState: MutableState<String>,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val savedOnceState: MutableState<Boolean>,
    private val ctx: Context,
    private val strings: Strings,
    private val account: Account,
    private val pw: String,
    private val init: ComposeInit,
    private val identityState: MutableState<Identity>,
    private val ccState: MutableState<String>,
    private val bccState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The call is positional, so this order must match saveDraftAndExit's parameters, not the
        // constructor order; several arguments share a type, such as the String states, and would
        // still compile if swapped.
        saveDraftAndExit(
            onDone,
            scope,
            attachments,
            toState,
            subjectState,
            bodyState,
            savedOnceState,
            ctx,
            strings,
            account,
            pw,
            init,
            identityState,
            ccState,
            bccState
        )
    }
}
