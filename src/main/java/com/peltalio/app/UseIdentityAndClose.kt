/*
 * Callback for one identity choice that stores chosen as the current identity, then sets fromOpen to
 * false.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class UseIdentityAndClose(private val chosen: Identity, private val identity: MutableState<Identity>, private val fromOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        identity.value = chosen
        fromOpen.value = false
    }
}
