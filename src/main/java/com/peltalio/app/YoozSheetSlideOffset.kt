/*
 * Slide offset of the assistant sheet: its full height, so it enters and leaves by one height below.
 */
package com.peltalio.app

internal object YoozSheetSlideOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight
    }
}
