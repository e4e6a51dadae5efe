/*
 * Callback for one identity choice that stores id as the current identity, then sets fromOpen to
 * false.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class UseIdentityAndClose(private val id: Identity, private val identity: MutableState<Identity>, private val fromOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        identity.value = id
        fromOpen.value = false
    }
}
