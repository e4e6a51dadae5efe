/*
 * Maps an offset to half its value; integer division truncates, so 5 gives 2.
 */
package com.peltalio.app

internal object YoozOverlayHalf : (Int) -> Int {
    override fun invoke(calculateVerticalOffset: Int): Int {
        return calculateVerticalOffset / 2
    }
}
