/*
 * Runs when a drag ends: it decides whether to archive the row and then springs the shared offset
 * either off-screen or back to zero. It reads the offset and flick values that the drag handler
 * writes. onArchive runs only after the slide-out animation has finished.
 */
package com.peltalio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class SwipeArchiveRowDragEnd(
    private val scope: CoroutineScope,
    private val offsetX: MutableFloatState,
    private val widthPx: MutableFloatState,
    private val flick: MutableFloatState,
    private val onArchive: () -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        // Archive when dragged past 55% of the row width or released with a fast flick.
        val commit =
            abs(offsetX.floatValue) > widthPx.floatValue * 0.55f ||
                abs(flick.floatValue) > 90f
        // The offset is read before launching, so the animation starts from the release point. For
        // example, with a width of 400 and an offset of -250, the offset passes 220, so the row
        // slides to -400.
        val from = offsetX.floatValue
        scope.launch {
            val w = widthPx.floatValue
            // Slide off-screen in the swipe direction when committing, otherwise settle back.
            val target = if (commit) (if (from < 0f) -w else w) else 0f
            Animatable(from).animateTo(
                targetValue = target,
                animationSpec = spring(),
            ) {
                // Each animation frame is written back into the shared offset, which moves the
                // row.
                offsetX.floatValue = value
            }
            if (commit) {
                onArchive()
            }
        }
    }
}
