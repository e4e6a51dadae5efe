/*
 * Snaps dragY by the consumed amount with no lower bound, so a negative used value can push it
 * below zero.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun preScrollSnapUsed(dragY: Animatable<Float, AnimationVector1D>, used: Float) {
    dragY.snapTo(dragY.value + used)
}
