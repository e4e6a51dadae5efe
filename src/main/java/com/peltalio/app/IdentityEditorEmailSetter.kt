/*
 * Adapts the email-field state into a (String) -> Unit callback that strips surrounding whitespace
 * before storing each edit.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Setter for the identity-editor email field (trimmed).
 */
class IdentityEditorEmailSetter(private val eEmail: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = identityEditorSetEmailValue(eEmail, value.trim())
}
