/*
 * Each icon forwards size, color and modifier to Ico and passes a drawing block whose grid
 * coordinates and stroke widths are both multiplied by the unit `it`, so line thickness stays in
 * proportion at any icon size.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* Icone disegnate su una griglia 24x24: le coordinate vengono scalate
 * dall'unita' passata al blocco di disegno. Il colore arriva dal parametro. */

/** Lucchetto. */
@Composable
fun IcoLock(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(
    size, color, modifier,
) {
    val sw = it * 1.9f
    // The body rectangle repeats its first corner (6,11) at the end to close the outline, and the
    // round join softens its corners.
    drawPath(pathOf(it, 6f to 11f, 18f to 11f, 18f to 20f, 6f to 20f, 6f to 11f),
        color, style = Stroke(width = sw, join = StrokeJoin.Round))
    // The shackle is two quadratic curves that rise from the body's top edge at y=11 to a peak at
    // (12,4.5) and come back down, mirrored about x=12.
    val arc = Path().apply {
        moveTo(8.5f * it, 11f * it)
        quadraticBezierTo(8.5f * it, 4.5f * it, 12f * it, 4.5f * it)
        quadraticBezierTo(15.5f * it, 4.5f * it, 15.5f * it, 11f * it)
    }
    drawPath(arc, color, style = Stroke(width = sw, cap = StrokeCap.Round))
    // The filled keyhole dot sits on the centre line, 4.5 grid units below the body's top edge.
    drawCircle(color, radius = 1.6f * it, center = Offset(12f * it, 15.5f * it))
}

/** Aggiornamento / refresh. */
@Composable
fun IcoRefresh(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(
    size, color, modifier,
) {
    val sw = 2f * it
    val arc = Path().apply {
        // The circle has radius 7.5 around (12,12); a 290° sweep from -40° leaves a 70° gap at the
        // upper right.
        addArc(Rect(4.5f * it, 4.5f * it, 19.5f * it, 19.5f * it),
            startAngleDegrees = -40f, sweepAngleDegrees = 290f)
    }
    drawPath(arc, color, style = Stroke(width = sw, cap = StrokeCap.Round))
    // The arrowhead is an open polyline placed beside the gap at the arc's starting end.
    drawPath(pathOf(it, 19.8f to 3.6f, 19.5f to 8.6f, 14.8f to 7.6f),
        color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** Menu “altro” a tre puntini verticali. */
@Composable
fun IcoMoreVert(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(
    size, color, modifier,
) {
    // The three dots are 6.5 units apart, with the middle one on the centre.
    listOf(5.5f, 12f, 18.5f).forEach { y ->
        drawCircle(color, radius = 1.9f * it, center = Offset(12f * it, y * it))
    }
}

/** Icona cartella. */
@Composable
fun IcoFolder(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(
    size, color, modifier,
) {
    // The outline's tab runs along y=6, then slopes down to the body's top at y=8.5, and the path
    // repeats its first point to close.
    val p = pathOf(it, 3.5f to 6f, 9.5f to 6f, 11.5f to 8.5f, 20.5f to 8.5f,
        20.5f to 18.5f, 3.5f to 18.5f, 3.5f to 6f)
    drawPath(p, color, style = Stroke(width = 1.8f * it, join = StrokeJoin.Round))
}
