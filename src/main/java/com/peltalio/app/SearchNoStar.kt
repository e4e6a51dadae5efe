/*
 * The star callback of a search row, which does nothing: search results can't be starred.
 */
package com.peltalio.app

internal data object SearchNoStar : () -> Unit {
    override fun invoke() {
    }
}
