/*
 * Zero-argument callback that passes its captured scope, drag-offset animatable and open-state
 * flag to openSheet, in that order, so the sheet can be opened from an event handler.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class YoozOverlayOpenSheet(
    private val scope: CoroutineScope,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openSheet(scope, dragY, openState)
    }
}
