/*
 * Adapts the name-field state into a (String) -> Unit callback that stores every edit unchanged.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

/**
 * Setter for the identity-editor name field.
 */
class IdentityEditorNameSetter(private val eName: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = identityEditorSetNameValue(eName, value)
}
