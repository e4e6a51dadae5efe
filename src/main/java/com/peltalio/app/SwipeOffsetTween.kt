/*
 * Returns a per-frame animation callback that copies the Animatable's current value into offsetX,
 * so the row follows the tween.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

internal fun swipeOffsetTween(offsetX: MutableFloatState): (Animatable<Float, AnimationVector1D>) -> Unit = {
    offsetX.floatValue = it.value
}
