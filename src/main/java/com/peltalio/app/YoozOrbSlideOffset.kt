/*
 * Maps an offset to half its value; integer division truncates, so 5 gives 2.
 */
package com.peltalio.app

internal object YoozOrbSlideOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight / 2
    }
}
