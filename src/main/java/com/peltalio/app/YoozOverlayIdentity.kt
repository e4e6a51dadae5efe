/*
 * Function object that returns its Int offset unchanged, keeping the full offset.
 */
package com.peltalio.app

internal object YoozOverlayIdentity : (Int) -> Int {
    override fun invoke(calculateVerticalOffset: Int): Int {
        return calculateVerticalOffset
    }
}
