/*
 * Zero-argument callback that passes its captured scope, open-state flag and drag animatable to
 * closeSheet; here openState comes before dragY, the reverse of openSheet's order.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class YoozOverlayCloseSheet(
    private val scope: CoroutineScope,
    private val openState: MutableState<Boolean>,
    private val dragY: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        closeSheet(scope, openState, dragY)
    }
}
