/*
 * Handles each horizontal drag step. It consumes the pointer change, updates a decaying flick
 * estimate and moves the shared offset. Movement is damped once the row is past 35% of its width.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

internal class SwipeArchiveRowDrag(
    private val flick: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val widthPx: MutableFloatState,
) : ((PointerInputChange, Float) -> Unit) {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // Decaying running sum of recent drag deltas, used as a flick speed estimate.
        flick.floatValue = flick.floatValue * 0.6f + dragAmount
        // Resist the drag once the row is past 35% of its width.
        val rubber = if (abs(offsetX.floatValue) > widthPx.floatValue * 0.35f) 0.45f else 1f
        // The check uses the offset from before this step. For example, with a width of 400 and an
        // offset of 150, the offset passes 140, so a 20px step moves the row only 9px.
        offsetX.floatValue = offsetX.floatValue + dragAmount * rubber
    }
}
