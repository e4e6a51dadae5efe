/*
 * Builds an outgoing message from the compose screen's state and saves it as a draft, reporting
 * the outcome as a Boolean instead of throwing.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

fun trySaveDraft(
    account: Account,
    pw: String,
    init: ComposeInit,
    attachments: SnapshotStateList<OutAttachment>,
    identity: MutableState<Identity>,
    to: MutableState<String>,
    cc: MutableState<String>,
    bcc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
): Boolean = try {
    // Any Throwable from buildOut or saveDraft is caught below and becomes false, so the caller
    // never learns the cause.
    MailEngine.saveDraft(account, pw, buildOut(attachments, init, identity, to, cc, bcc, subject, body), init.draftUid)
    true
} catch (_: Throwable) { false }
