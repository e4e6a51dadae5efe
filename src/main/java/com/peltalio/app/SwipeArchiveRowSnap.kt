/*
 * Springs the row's shared offset back to zero from wherever it is now. The animation runs on the
 * given scope, and SwipeArchiveRowOffsetUpdate copies each frame into the state.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeArchiveRowSnap(
    private val scope: CoroutineScope,
    private val offsetX: MutableFloatState,
) : (() -> Unit) {

    override fun invoke() {
        val from = offsetX.floatValue
        scope.launch {
            // Each call makes a new Animatable that starts at the captured offset.
            Animatable(from).animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = 0.72f,
                    stiffness = 320f,
                ),
                block = SwipeArchiveRowOffsetUpdate(offsetX),
            )
        }
    }
}
