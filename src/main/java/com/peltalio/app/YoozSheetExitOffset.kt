/*
 * Slide-out offset of the assistant sheet: its full height, so it leaves downwards by its own height.
 */
package com.peltalio.app

internal object YoozSheetExitOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight
    }
}
