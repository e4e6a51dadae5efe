/*
 * Slide offset of the assistant orb: half its full height; integer division truncates, so 5 gives 2.
 */
package com.peltalio.app

internal object YoozOrbSlideOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight / 2
    }
}
