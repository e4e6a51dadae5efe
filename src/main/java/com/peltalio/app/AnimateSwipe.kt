/*
 * Animates a swiped row from its current offset, either fully off screen and then archiving it, or
 * back to zero with a spring.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateSwipe(
    from: Float,
    hard: Boolean,
    onArchive: () -> Unit,
    widthPx: MutableFloatState,
    offsetX: MutableFloatState,
) {
    val anim = Animatable(from)
    if (hard) {
        // The sign of from picks the side: 30 goes to +widthPx, -30 to -widthPx, and zero counts
        // as rightward.
        val target = if (from >= 0f) widthPx.floatValue else -widthPx.floatValue
        anim.animateTo(
            target,
            tween(220),
            block = swipeOffsetTween(offsetX),
        )
        // onArchive runs only after the tween finishes, because animateTo suspends until the
        // animation ends.
        onArchive()
    } else {
        anim.animateTo(
            0f,
            spring(dampingRatio = 0.72f, stiffness = 320f),
            block = swipeOffsetSpring(offsetX),
        )
    }
}
