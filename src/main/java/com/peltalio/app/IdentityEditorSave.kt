/*
 * Builds an identity from the three editor fields and merges it into the account's identity list
 * when the editor is confirmed. The identity in the editing slot chooses the mode: both name and
 * email blank means add, anything else means replace. The slot must hold an identity when invoked.
 */
package com.peltalio.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Save action for the identity editor: appends a new identity when the edited
 * one was blank, otherwise replaces the edited identity, then persists and
 * closes the editor.
 */
class IdentityEditorSave(
    private val account: Account,
    private val eName: MutableState<String>,
    private val eEmail: MutableState<String>,
    private val eSig: MutableState<String>,
    private val editing: MutableState<Identity?>,
    private val ctx: Context,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A blank name falls back to the local part of the email address.
        val name = identityEditorNameValue(eName).ifBlank { identityEditorEmailValue(eEmail).substringBefore("@") }
        val edited = Identity(name, identityEditorEmailValue(eEmail), identityEditorSignatureValue(eSig))
        // Throws a NullPointerException if the editing slot is null.
        val old = identityEditorEditingValue(editing)!!
        val ids = if (old.email.isBlank() && old.name.isBlank()) {
            account.identities + edited
        } else {
            // Matching uses equality, so every entry equal to the old identity is replaced, and
            // nothing changes if none matches.
            account.identities.map { if (it == old) edited else it }
        }
        identityEditorPersist(ctx, onChanged, account, ids)
        // Clearing the slot after persisting closes the editor only once the new list has been
        // handed off.
        identityEditorSetEditingValue(editing, null)
    }
}
