/*
 * Returns a per-frame callback that copies each spring frame's Animatable value into offsetX, so
 * the row follows the spring.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

internal fun swipeOffsetSpring(offsetX: MutableFloatState): (Animatable<Float, AnimationVector1D>) -> Unit = {
    offsetX.floatValue = it.value
}
