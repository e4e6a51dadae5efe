/*
 * Callback that does nothing when invoked, for places that need a handler.
 */
package com.peltalio.app

internal data object SearchNoActions : () -> Unit {
    override fun invoke() {
    }
}
