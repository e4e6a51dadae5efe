/*
 * Draws three line icons (a pencil, a five-point star and a trash can) as DrawScope lambdas that
 * are handed to Ico with a size, color and modifier. Each lambda receives a scale u and multiplies
 * coordinates laid out on a 24-unit grid by it, with stroke widths scaled the same way. The
 * lambdas are remembered against their inputs, so recomposition reuses them until the color or
 * fill flag changes.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun IcoEdit(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // The outline's final point repeats its first point, (4, 20), so the pencil shape ends where
    // it began.
    val draw = remember<DrawScope.(Float) -> Unit>(color) { { u: Float ->
        drawPath(pathOf(u, 4f to 20f, 4f to 16.5f, 15.5f to 5f, 19f to 8.5f, 7.5f to 20f, 4f to 20f),
            color, style = Stroke(width = u * 2.1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Slope 1, parallel to the outline edge from (15.5, 5) to (19, 8.5) and two units below
        // it.
        drawLine(color, Offset(13.5f * u, 7f * u), Offset(17f * u, 10.5f * u), strokeWidth = u * 2.1f, cap = StrokeCap.Round)
    } }
    Ico(size, color, modifier, draw)
}

// классическая ровная 5-конечная звёздочка
@Composable
fun IcoStar(color: Color, filled: Boolean, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember<DrawScope.(Float) -> Unit>(filled, color) { { u: Float ->
        val cx = 12f; val cy = 12f; val rO = 8.5f; val rI = 3.6f
        val p = Path()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) rO else rI
            // Ten vertices 36° apart alternate between radius rO and rI; starting at -90° puts the
            // first vertex at the top, so i=0 gives (12, 3.5)·u and i=1 lands at -54° on the inner
            // radius.
            val a = Math.toRadians((i * 36 - 90).toDouble())
            val x = (cx + (r * cos(a)).toFloat()) * u
            val y = (cy + (r * sin(a)).toFloat()) * u
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
        // Filled stars use the default fill style; the outlined star uses round joins at its
        // corners.
        if (filled) drawPath(p, color) else drawPath(p, color, style = Stroke(width = u * 1.7f, join = StrokeJoin.Round))
    } }
    Ico(size, color, modifier, draw)
}

@Composable
fun IcoTrash(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // Lid line at y=7; the body and handle paths both begin and end on that line.
    val draw = remember<DrawScope.(Float) -> Unit>(color) { { u: Float ->
        drawLine(color, Offset(4f * u, 7f * u), Offset(20f * u, 7f * u), strokeWidth = u * 2f, cap = StrokeCap.Round)
        drawPath(pathOf(u, 6f to 7f, 7f to 20f, 17f to 20f, 18f to 7f),
            color, style = Stroke(width = u * 1.8f, join = StrokeJoin.Round))
        drawPath(pathOf(u, 9.5f to 7f, 10f to 4f, 14f to 4f, 14.5f to 7f),
            color, style = Stroke(width = u * 1.8f, join = StrokeJoin.Round))
        // Two vertical lines at x=10 and x=14 run from y=11 to y=16.5 inside the body.
        drawLine(color, Offset(10f * u, 11f * u), Offset(10f * u, 16.5f * u), strokeWidth = u * 1.8f, cap = StrokeCap.Round)
        drawLine(color, Offset(14f * u, 11f * u), Offset(14f * u, 16.5f * u), strokeWidth = u * 1.8f, cap = StrokeCap.Round)
    } }
    Ico(size, color, modifier, draw)
}
