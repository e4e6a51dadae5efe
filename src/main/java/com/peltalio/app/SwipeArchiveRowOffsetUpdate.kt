/*
 * Copies an animation's current value into the shared offset state on every frame, so a running
 * Animatable drives the row's horizontal position.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

internal class SwipeArchiveRowOffsetUpdate(
    private val offsetX: MutableFloatState,
) : ((Animatable<Float, AnimationVector1D>) -> Unit) {

    override fun invoke(anim: Animatable<Float, AnimationVector1D>) {
        offsetX.floatValue = anim.value
    }
}
