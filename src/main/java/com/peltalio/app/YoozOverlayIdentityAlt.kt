/*
 * A second mapping that returns the Int offset exactly as given.
 */
package com.peltalio.app

internal object YoozOverlayIdentityAlt : (Int) -> Int {
    override fun invoke(calculateVerticalOffset: Int): Int {
        return calculateVerticalOffset
    }
}
