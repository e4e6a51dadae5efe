/*
 * Slide-in offset of the assistant sheet: its full height, so it enters from one height below.
 */
package com.peltalio.app

internal object YoozSheetEnterOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight
    }
}
