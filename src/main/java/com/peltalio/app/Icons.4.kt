/*
 * Draws three outline icons (a paperclip, a send arrow and a gear) as composables that pass size,
 * color, modifier and a drawing lambda to Ico. Each lambda plots shapes in 24-unit grid
 * coordinates and multiplies every coordinate and stroke width by s, so the shape and its line
 * weight scale together with the requested size.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Контурные иконки в сетке 24×24; s — размер одной клетки сетки в пикселях.
@Composable fun IcoAttach(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) { s ->
    val p = Path().apply {
        // The paperclip is one open path: an outer loop down around the lower left and back over
        // the top, then an inner loop ending at (16,7.4), with no close().
        moveTo(19f * s, 11f * s); lineTo(11.5f * s, 18.5f * s)
        quadraticBezierTo(8f * s, 21.5f * s, 5.5f * s, 19f * s)
        quadraticBezierTo(3f * s, 16.5f * s, 6f * s, 13f * s); lineTo(14.5f * s, 4.8f * s)
        quadraticBezierTo(16.8f * s, 2.8f * s, 19f * s, 5f * s); quadraticBezierTo(21f * s, 7f * s, 18.8f * s, 9.5f * s)
        lineTo(10.8f * s, 17.2f * s); quadraticBezierTo(9f * s, 18.8f * s, 7.8f * s, 17.6f * s); quadraticBezierTo(6.6f * s, 16.4f * s, 8.4f * s, 14.6f * s)
        lineTo(16f * s, 7.4f * s)
    }
    drawPath(p, color, style = Stroke(width = 1.7f * s, cap = StrokeCap.Round))
}

@Composable fun IcoSend(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier, rtl: Boolean = false) = Ico(size, color, modifier) { s ->
    val cx = 12f
    // n mirrors x around cx: with rtl false the tip sits at x=20 and the tails at x=4, and rtl
    // true swaps them.
    val n = if (rtl) -1f else 1f
    val p = Path().apply {
        // With n=1 the points are tip (20,12), upper tail (4,5), notch (9.5,12) and lower tail
        // (4,19); close() returns to the tip.
        moveTo((cx + n * 8f) * s, 12f * s); lineTo((cx - n * 8f) * s, 5f * s); lineTo((cx - 2.5f * n) * s, 12f * s); lineTo((cx - n * 8f) * s, 19f * s); close()
    }
    drawPath(p, color, style = Stroke(width = 1.8f * s, join = StrokeJoin.Round))
}

@Composable fun IcoGear(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) { s ->
    val cx = 12f; val cy = 12f
    for (i in 0 until 8) {
        // Eight teeth at 45° steps; each runs radially from radius 7 to 9.6, so i=0 draws (19,12)
        // to (21.6,12).
        val a = Math.toRadians((i * 45).toDouble())
        val x1 = cx + (7f * Math.cos(a)).toFloat(); val y1 = cy + (7f * Math.sin(a)).toFloat()
        val x2 = cx + (9.6f * Math.cos(a)).toFloat(); val y2 = cy + (9.6f * Math.sin(a)).toFloat()
        drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = 2.6f * s, cap = StrokeCap.Round)
    }
    // The ring's radius of 6.8 with a stroke of 2 reaches out to 7.8, past where the teeth begin
    // at 7, so the teeth join the ring.
    drawCircle(color, radius = 6.8f * s, center = Offset(cx * s, cy * s), style = Stroke(width = 2f * s))
    drawCircle(color, radius = 2.6f * s, center = Offset(cx * s, cy * s), style = Stroke(width = 1.8f * s))
}
