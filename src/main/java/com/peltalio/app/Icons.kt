/*
 * Draws stroke icons on a Canvas from coordinates on a 24-unit grid, scaled to the real size. Ico
 * sizes the Canvas, computes the unit u and hands it to each icon's drawing lambda, so every
 * coordinate is written as a grid value times u.
 */
package com.peltalio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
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

/* ───── Icons (24-unit viewBox, stroke) ───── */

@Composable
private fun Ico(
    size: Dp, color: Color, modifier: Modifier = Modifier,
    draw: DrawScope.(u: Float) -> Unit,
) {
    Canvas(modifier = modifier.size(size)) {
        // Using minDimension keeps the grid square inside a non-square canvas; a 48 px canvas
        // gives u = 2, so grid point 12 lands at 24 px.
        val u = this.size.minDimension / 24f
        draw(u)
    }
}

@Composable fun IcoMenu(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Ico(size, color, modifier) { u ->
        listOf(6f, 12f, 18f).forEach { y ->
            drawLine(color, Offset(4f * u, y * u), Offset(20f * u, y * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
        }
    }

@Composable fun IcoSearch(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Ico(size, color, modifier) { u ->
        drawCircle(color, radius = 6.5f * u, center = Offset(10.5f * u, 10.5f * u), style = Stroke(2f * u))
        // The handle starts about 7.1 units from the lens centre, just outside its 6.5 radius.
        drawLine(color, Offset(15.5f * u, 15.5f * u), Offset(20.5f * u, 20.5f * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
    }

private fun pathOf(u: Float, vararg pts: Pair<Float, Float>) = Path().apply {
    // The first pair starts the path and each later pair adds a straight segment, so the path
    // stays open.
    pts.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x * u, y * u) else lineTo(x * u, y * u) }
}

@Composable fun IcoBack(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier, rtl: Boolean = false) =
    Ico(size, color, modifier) { u ->
        val dx = if (rtl) -1f else 1f
        val cx = 12f
        // dx mirrors the chevron about x = 12: the points run 18→11→18 normally and 6→13→6 with
        // rtl, pointing the other way.
        val p = pathOf(u, (cx + 6f * dx) to 5f, (cx - 1f * dx) to 12f, (cx + 6f * dx) to 19f)
        drawPath(p, color, style = Stroke(2.2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
