/*
 * A separate no-op callback that behaves the same as SearchNoopFirst.
 */
package com.peltalio.app

internal data object SearchNoopSecond : () -> Unit {
    override fun invoke() {
    }
}
