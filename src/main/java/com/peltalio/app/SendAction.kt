/*
 * Checks the recipients, then builds the outgoing message on the given scope and tries to send it
 * on the IO dispatcher. If sending fails, the message is stored as a draft instead. If it
 * succeeds, any draft it was opened from is deleted. Both paths show a toast, set savedOnceState
 * and call onDone, while sendingState blocks overlapping sends.
 */
package com.peltalio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends the composed message and leaves the compose screen.
internal class SendAction(
    private val ctx: Context,
    private val strings: Strings,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val toState: MutableState<String>,
    private val init: ComposeInit,
    private val onDone: () -> Unit,
    private val attachments: SnapshotStateList<OutAttachment>,
    private val identityState: MutableState<Identity>,
    private val ccState: MutableState<String>,
    private val bccState: MutableState<String>,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val account: Account,
    private val pw: String,
    private val savedOnceState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignores taps while a send is already in progress.
        if (sendingState.value) return
        // At least one parsed To address is required; cc or bcc alone do not pass this check.
        if (MailEngine.parseAddressList(toState.value).isEmpty()) {
            Toast.makeText(ctx, strings.to, Toast.LENGTH_SHORT).show(); return
        }
        // Set before launching, so a second tap during the coroutine is rejected by the check
        // above.
        sendingState.value = true
        scope.launch {
            val out = buildOut(
                attachments, init, identityState, toState, ccState,
                bccState, subjectState, bodyState
            )
            // Send first; the draft is only removed once sending succeeded.
            val sent = withContext(Dispatchers.IO) { runCatching { MailEngine.send(account, pw, out) }.isSuccess }
            // runCatching turns any exception from send into sent = false, so every error takes
            // this branch.
            if (!sent) {
                // Sending failed: keep the message as a draft instead.
                withContext(Dispatchers.IO) {
                    // The save's outcome is discarded, so the failure toast appears whether or not
                    // the draft was stored.
                    runCatching { MailEngine.saveDraft(account, pw, out, init.draftUid) }
                }
                Toast.makeText(ctx, strings.sendFailed, Toast.LENGTH_LONG).show()
                // return@launch skips the delete and success steps below.
                savedOnceState.value = true; onDone(); return@launch
            }
            // Sent: the draft this message came from is no longer needed.
            if (init.draftUid > 0L && init.draftFolder.isNotBlank()) {
                withContext(Dispatchers.IO) {
                    runCatching { MailEngine.delete(account, pw, init.draftFolder, listOf(init.draftUid)) }
                }
            }
            Toast.makeText(ctx, strings.sentOk, Toast.LENGTH_SHORT).show()
            savedOnceState.value = true; onDone()
        }
    }
}
