/*
 * Gives a no-argument callback that closes the editor by writing null into the editing slot,
 * leaving the name, email and signature fields untouched.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Clears the editing slot so the identity-editor dialog disappears.
 */
class IdentityEditorDismiss(private val editing: MutableState<Identity?>) : () -> Unit {
    override fun invoke() = identityEditorSetEditingValue(editing, null)
}
