/*
 * Offset lambda that moves content down by the current drag value, truncated to whole pixels, so
 * 37.8 becomes 37, with no horizontal shift.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class YoozOverlayDragOffset(
    private val dragY: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(0, dragY.value.toInt())
    }
}
