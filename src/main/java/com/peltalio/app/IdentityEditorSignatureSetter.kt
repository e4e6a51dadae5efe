/*
 * Adapts the signature-field state into a (String) -> Unit callback that stores each edit as
 * typed, with no trimming.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Setter for the per-identity signature text field.
 */
class IdentityEditorSignatureSetter(private val eSig: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = identityEditorSetSignatureValue(eSig, value)
}
