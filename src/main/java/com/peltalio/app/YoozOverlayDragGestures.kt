/*
 * Pointer-input handler that drags a sheet downward and estimates the finger's vertical speed for
 * release. Each drag event computes a velocity from the previous position and time, then moves the
 * drag animatable. Ending a drag passes that velocity to settleDrag with the close threshold and
 * open state; cancelling passes zero instead.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class YoozOverlayDragGestures(
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val closeThresholdPx: Float,
    private val scope: CoroutineScope,
    private val openState: MutableState<Boolean>,
) {
    suspend operator fun invoke(pointerScope: PointerInputScope) {
        // These carry state between the gesture callbacks and are reset at each drag start.
        var lastY = 0f
        var lastT = 0L
        var velY = 0f
        // Elapsed time is clamped to at least 1 ms, so the division never divides by zero; moving
        // 12 px in 4 ms gives 3000 px/sec.
        pointerScope.detectVerticalDragGestures(
            onDragStart = { offset ->
                lastY = offset.y
                lastT = System.currentTimeMillis()
                velY = 0f
            },
            onDragEnd = {
                settleDrag(dragY, closeThresholdPx, scope, openState, velY)
            },
            onDragCancel = {
                settleDrag(dragY, closeThresholdPx, scope, openState, 0f)
            },
            onVerticalDrag = { change, dragAmount ->
                val now = System.currentTimeMillis()
                val dt = (now - lastT).coerceAtLeast(1L)
                velY = (change.position.y - lastY) / dt * 1000f  // px/sec
                lastY = change.position.y
                lastT = now
                if (dragY.value > 0f || dragAmount > 0f) {
                    // Only downward moves, or moves on a sheet already lowered, are consumed and
                    // applied.
                    change.consume()
                    // snapTo suspends, hence the launch; the clamp means dragging up 50 from 30
                    // stops at 0.
                    scope.launch { dragY.snapTo((dragY.value + dragAmount).coerceAtLeast(0f)) }
                }
            },
        )
    }
}
