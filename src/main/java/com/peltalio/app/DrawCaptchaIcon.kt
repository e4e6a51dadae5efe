/*
 * Draws a white check mark as two round-capped strokes on a scaled 24-unit grid.
 */
package com.peltalio.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

internal fun DrawScope.drawCaptchaIcon() {
    // Using the shorter side keeps the icon square, so a 48×32 canvas gives s ≈ 1.33.
    val s = size.minDimension / 24f
    // A check mark, drawn in white.
    drawLine(
        Color.White,
        Offset(4f * s, 13f * s),
        Offset(10f * s, 19f * s),
        strokeWidth = 3.2f * s,
        cap = StrokeCap.Round
    )
    // Begins at the first stroke's end point, which forms the tick's corner.
    drawLine(
        Color.White,
        Offset(10f * s, 19f * s),
        Offset(20f * s, 5f * s),
        strokeWidth = 3.2f * s,
        cap = StrokeCap.Round
    )
}
