/*
 * Moves dragY by delta (the damped pull) with no lower bound, so a negative delta can push it
 * below zero.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun preScrollSnapUsed(dragY: Animatable<Float, AnimationVector1D>, delta: Float) {
    dragY.snapTo(dragY.value + delta)
}
