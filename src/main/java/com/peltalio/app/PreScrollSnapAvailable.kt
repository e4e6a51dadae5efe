/*
 * Snaps dragY instantly by the available vertical offset and never lets it drop below zero: from
 * 10, an offset of -30 snaps to 0.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceAtLeast

internal suspend fun preScrollSnapAvailable(dragY: Animatable<Float, AnimationVector1D>, available: Offset) {
    dragY.snapTo((dragY.value + available.y).coerceAtLeast(0f))
}
