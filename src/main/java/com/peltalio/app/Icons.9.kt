/*
 * Draws three line icons with Compose canvas calls, each passing its size, color and modifier to
 * Ico along with a drawing block. The block receives u, and every coordinate and stroke width is
 * multiplied by it, so the shapes keep their proportions at any size. All strokes are 1.9 units
 * wide.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Coordinates are on a 24x24 grid; `u` is the pixel size of one grid unit.

@Composable
fun IcoClock(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) { u ->
    drawCircle(
        color = color,
        radius = u * 8.5f,
        center = Offset(u * 12f, 12f * u),
        style = Stroke(width = u * 1.9f),
    )
    // One polyline draws both hands: down from (12,7) to the centre, then out to (15.5,14).
    drawPath(
        pathOf(u, 12f to 7f, 12f to 12f, 15.5f to 14f),
        color,
        style = Stroke(width = u * 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * A closed arrow outline with its point at (19,12) and a notch at (9,12); the last pair repeats
 * the first to close it.
 */
@Composable
fun IcoImportant(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) { u ->
    drawPath(
        pathOf(u, 5f to 4f, 14f to 4f, 19f to 12f, 14f to 20f, 5f to 20f, 9f to 12f, 5f to 4f),
        color,
        style = Stroke(width = u * 1.9f, join = StrokeJoin.Round),
    )
}

/**
 * Calendar icon; the box spans 16 by 14 units, from y=6 to y=20.
 */
@Composable
fun IcoScheduled(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) { u ->
    // body
    drawPath(
        pathOf(u, 4f to 6f, 20f to 6f, 20f to 20f, 4f to 20f, 4f to 6f),
        color,
        style = Stroke(width = u * 1.9f, join = StrokeJoin.Round),
    )
    // Header rule across the box at y=10.
    drawLine(
        color = color,
        start = Offset(4f * u, u * 10f),
        end = Offset(u * 20f, 10f * u),
        strokeWidth = u * 1.9f,
    )
    // Left binding ring, running from y=3.5 above the top edge down to y=7.5.
    drawLine(
        color = color,
        start = Offset(u * 8f, u * 3.5f),
        end = Offset(8f * u, u * 7.5f),
        strokeWidth = u * 1.9f,
        cap = StrokeCap.Round,
    )
    // Right ring, mirroring the left one about x=12.
    drawLine(
        color = color,
        start = Offset(u * 16f, u * 3.5f),
        end = Offset(16f * u, u * 7.5f),
        strokeWidth = u * 1.9f,
        cap = StrokeCap.Round,
    )
    // No style is given, so this dot is filled; it marks a day below the header.
    drawCircle(
        color = color,
        radius = u * 1.6f,
        center = Offset(12f * u, 15f * u),
    )
}
