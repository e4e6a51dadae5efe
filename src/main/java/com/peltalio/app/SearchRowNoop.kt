/*
 * Callback that does nothing when invoked: a search row has no long-press actions and no star.
 */
package com.peltalio.app

internal data object SearchRowNoop : () -> Unit {
    override fun invoke() {
    }
}
