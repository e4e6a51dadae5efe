/*
 * Turns a keyboard action on the input field into a call to yoozOverlaySend. Every value that call
 * needs is held as a constructor field, so the callback itself only receives the keyboard scope.
 */
package com.peltalio.app

// Keyboard action of the input field: sends the current input.
internal class KeyboardSendAction(private val inputState: androidx.compose.runtime.MutableState<String>,
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<YoozMsg>, private val emailContext: String, private val yoozFa: Boolean, private val scope: kotlinx.coroutines.CoroutineScope, private val busyState: androidx.compose.runtime.MutableState<Boolean>, private val voiceOnState: androidx.compose.runtime.MutableState<Boolean>,
    private val ttsState: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>, private val ctx: android.content.Context,
    private val mailbox: String, private val mailboxPassword: String, private val limitMsg: String, private val busyMsg: String, private val blockedMsg: String, private val notConnectedMsg: String) :
    Function1<androidx.compose.foundation.text.KeyboardActionScope, Unit> {
    /**
     * The keyboard scope is ignored. The text is read from inputState when the action fires, so it
     * reflects the latest edit.
     */
    override fun invoke(keyboardActionScope: androidx.compose.foundation.text.KeyboardActionScope) {
                // inputState is passed both as the state object and as its current value, so the
                // callee gets the text snapshot along with the state it came from.
                yoozOverlaySend(msgs, emailContext, yoozFa, scope,
                    busyState, inputState, voiceOnState, ttsState, ctx, mailbox, mailboxPassword,
                    limitMsg, busyMsg, blockedMsg, notConnectedMsg, inputState.value)
            }
}
