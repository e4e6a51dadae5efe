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
import androidx.compose.runtime.remember
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.geometry.Rect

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

/*
 * Draws three line icons (a pencil, a five-point star and a trash can) as DrawScope lambdas that
 * are handed to Ico with a size, color and modifier. Each lambda receives a scale u and multiplies
 * coordinates laid out on a 24-unit grid by it, with stroke widths scaled the same way. The
 * lambdas are remembered against their inputs, so recomposition reuses them until the color or
 * fill flag changes.
 */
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

// classic even five-pointed star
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

/*
 * Draws stroked line icons for archive, spam and reply (with reply-all and forward variants)
 * through Ico. Each lambda multiplies every coordinate and stroke width by the factor it, so the
 * shapes scale with size.
 */
@Composable
fun IcoArchive(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 1.8f, cap = StrokeCap.Butt, join = StrokeJoin.Round)
    // box body
    drawPath(pathOf(it, 4f to 5f, 20f to 5f, 20f to 9f, 4f to 9f, 4f to 5f), color, style = st)
    // Open U-shape that hangs from the lid's lower edge at y 9, set 1.5 units in on each side, so
    // the lid's edge closes its top.
    drawPath(pathOf(it, 5.5f to 9f, 5.5f to 19f, 18.5f to 19f, 18.5f to 9f), color, style = st)
    // centre drawer
    drawLine(color, Offset(10f * it, 13f * it), Offset(14f * it, 13f * it), st.width, StrokeCap.Round)
}

@Composable
fun IcoSpam(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 1.8f, cap = StrokeCap.Butt, join = StrokeJoin.Round)
    // octagon with rounded corners
    val p = Path()
    val r = 8.5f; val cx = 12f; val cy = 12f
    val n = 8
    for (i in 0 until n) {
        // Starting half a step (22.5°) off the axis gives flat left, right, top and bottom edges.
        // For i 0, a is 22.5°, so the vertex is near (19.85, 15.25).
        val a = Math.toRadians(i * (360.0 / n) + 360.0 / n / 2.0)
        val x = cx + (r * kotlin.math.cos(a)).toFloat(); val y = cy + (r * kotlin.math.sin(a)).toFloat()
        if (i == 0) p.moveTo(x * it, y * it) else p.lineTo(x * it, y * it)
    }
    // Closing the path joins the last vertex back to the first one set by moveTo.
    p.close()
    drawPath(p, color, style = st)
    // light stroke: vertical line + dot
    drawLine(color, Offset(12f * it, 8f * it), Offset(12f * it, 13.5f * it), 2f * it, StrokeCap.Round)
    drawCircle(color, radius = 1.3f * it, center = Offset(12f * it, 16.8f * it))
}

@Composable
fun IcoReply(
    color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier,
    all: Boolean = false, forward: Boolean = false, rtl: Boolean = false,
) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // when exactly one of forward and rtl is true, the whole arrow is mirrored to point right
    val signL = if ((rtl != forward)) -1f else 1f   // 1 points left, -1 points right
    val tip = 12f - 5f * signL                      // arrow tip x
    val tail = tip + 6f * signL                     // shaft end x
    // arrowhead
    drawPath(pathOf(it, tail to 6f, tip to 12f, tail to 18f), color, style = st)
    // shaft
    val p = Path()
    p.moveTo((tip + 1f * signL) * it, 12f * it)
    // The control point sits at the end's x and at y 12, so the shaft leaves level with the tip
    // and bends down to y 19.
    p.quadraticBezierTo((if (signL > 0) 19f else 5f) * it, 12f * it, (if (signL > 0) 19f else 5f) * it, 19f * it)
    drawPath(p, color, style = Stroke(width = it * 2f, cap = StrokeCap.Round, join = StrokeJoin.Miter))
    // reply all: a second chevron, moved a little along the shaft
    if (all) {
        // When signL is 1, the second chevron moves toward the tail, to tip2 10.5 and tail2 16.5.
        val tip2 = tip + 3.5f * signL
        val tail2 = tail + 3.5f * signL
        drawPath(pathOf(it, tail2 to 6f, tip2 to 12f, tail2 to 18f), color, style = st)
    }
}

/*
 * Draws three outline icons (a paperclip, a send arrow and a gear) as composables that pass size,
 * color, modifier and a drawing lambda to Ico. Each lambda plots shapes in 24-unit grid
 * coordinates and multiplies every coordinate and stroke width by s, so the shape and its line
 * weight scale together with the requested size.
 */
// Outline icons on a 24×24 grid; s is the pixel size of one grid cell.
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

/*
 * Draws small stroke icons with Compose draw calls. Each composable remembers a DrawScope lambda
 * keyed on its color and passes it, with size and modifier, to Ico. The lambda takes a scale u and
 * multiplies every coordinate and stroke width by it, so each shape is laid out on a 24-unit grid.
 */
@Composable
fun IcoClose(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // Keyed on color only: size is not captured, because scaling arrives through u, so resizing
    // reuses the same lambda. With u = 2 the diagonals run from (12,12) to (36,36) and from
    // (36,12) to (12,36).
    val draw = remember<DrawScope.(Float) -> Unit>(color) {
        { u: Float ->
            drawLine(color, Offset(6f * u, 6f * u), Offset(18f * u, 18f * u), 2.2f * u, StrokeCap.Round)
            drawLine(color, Offset(18f * u, 6f * u), Offset(6f * u, 18f * u), 2.2f * u, StrokeCap.Round)
        }
    }
    Ico(size, color, modifier, draw)
}

@Composable
fun IcoCheck(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember<DrawScope.(Float) -> Unit>(color) {
        { u: Float ->
            val p = pathOf(u, 5f to 12.5f, 10f to 17.5f, 19f to 6.5f)
            drawPath(p, color, style = Stroke(width = 2.4f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
    Ico(size, color, modifier, draw)
}

@Composable
fun IcoPlus(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember<DrawScope.(Float) -> Unit>(color) {
        { u: Float ->
            drawLine(color, Offset(12f * u, 5f * u), Offset(12f * u, 19f * u), 2.2f * u, StrokeCap.Round)
            drawLine(color, Offset(5f * u, 12f * u), Offset(19f * u, 12f * u), 2.2f * u, StrokeCap.Round)
        }
    }
    Ico(size, color, modifier, draw)
}

/** Download = downward arrow over a base line. */
@Composable
fun IcoDownload(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember<DrawScope.(Float) -> Unit>(color) {
        { u: Float ->
            drawPath(pathOf(u, 12f to 4f, 12f to 15f), color, style = Stroke(width = 2f * u, cap = StrokeCap.Round))
            // The chevron's tip (12,16) lies one unit below the shaft's end at (12,15). At width 2
            // the shaft's round cap has radius 1, so it reaches the tip.
            drawPath(pathOf(u, 6.5f to 10.5f, 12f to 16f, 17.5f to 10.5f), color,
                style = Stroke(width = 2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The base line sits at y = 20 from x = 5 to 19, below the arrowhead.
            drawLine(color, Offset(5f * u, 20f * u), Offset(19f * u, 20f * u), 2f * u, StrokeCap.Round)
        }
    }
    Ico(size, color, modifier, draw)
}

/*
 * Each icon forwards size, color and modifier to Ico and passes a drawing block whose grid
 * coordinates and stroke widths are both multiplied by the unit `it`, so line thickness stays in
 * proportion at any icon size.
 */
/* Icons drawn on a 24x24 grid: the coordinates are scaled
 * by the unit passed to the drawing block. The colour comes from the parameter. */

/** Padlock. */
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

/** Refresh. */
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

/** "More" menu of three vertical dots. */
@Composable
fun IcoMoreVert(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(
    size, color, modifier,
) {
    // The three dots are 6.5 units apart, with the middle one on the centre.
    listOf(5.5f, 12f, 18.5f).forEach { y ->
        drawCircle(color, radius = 1.9f * it, center = Offset(12f * it, y * it))
    }
}

/** Folder icon. */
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

/*
 * Draws three outline icons, an inbox tray, a page with a folded corner and a tag, as round-joined
 * strokes 1.8u wide. Their points sit between 3.5 and 20.5 on a grid, and the draw lambda receives
 * u to scale them.
 */
// Each icon remembers a draw lambda keyed on its colour and hands it to the shared
// drawing helper.
@Composable
fun IcoInbox(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Ico(size, color, modifier, remember<DrawScope.(Float) -> Unit>(color) {
        { u ->
            drawPath(pathOf(u, 4f to 13f, 8f to 5.5f, 16f to 5.5f, 20f to 13f, 20f to 19f, 4f to 19f, 4f to 13f), color, style = Stroke(1.8f * u, join = StrokeJoin.Round))
            // The tray floor runs at y 13 and dips to 15.5 between x 9 and 15. It is a separate
            // open path laid over the outline.
            drawPath(pathOf(u, 4f to 13f, 9f to 13f, 10.2f to 15.5f, 13.8f to 15.5f, 15f to 13f, 20f to 13f), color, style = Stroke(1.8f * u, join = StrokeJoin.Round))
        }
    })

/**
 * The outline cuts its top-right corner diagonally from (14.5, 3.5) to (18, 7), which is 3.5 units
 * each way.
 */
@Composable
fun IcoFile(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Ico(size, color, modifier, remember<DrawScope.(Float) -> Unit>(color) {
        { u ->
            drawPath(pathOf(u, 7f to 3.5f, 14.5f to 3.5f, 18f to 7f, 18f to 20.5f, 7f to 20.5f, 7f to 3.5f), color, style = Stroke(1.8f * u, join = StrokeJoin.Round))
            // The flap reuses both ends of the cut, so its corners meet the outline exactly.
            drawPath(pathOf(u, 14.5f to 3.5f, 14.5f to 7f, 18f to 7f), color, style = Stroke(1.8f * u, join = StrokeJoin.Round))
        }
    })

/**
 * Both slanted edges move 8.5 units in x and y, so they run at 45 degrees.
 */
@Composable
fun IcoTag(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Ico(size, color, modifier, remember<DrawScope.(Float) -> Unit>(color) {
        { u ->
            drawPath(pathOf(u, 4f to 4f, 11.5f to 4f, 20f to 12.5f, 12.5f to 20f, 4f to 11.5f, 4f to 4f), color, style = Stroke(1.8f * u, join = StrokeJoin.Round))
            // The centre is multiplied by u here, because drawCircle takes unscaled coordinates.
            drawCircle(color, 1.5f * u, Offset(8f * u, 8f * u))
        }
    })

/*
 * Defines three line icons (an eye with an optional slash, a folder with a right arrow, and a head
 * with shoulders) as composables. Each one remembers a drawing lambda that takes a DrawScope and a
 * scale u, and hands it to Ico with the size, color and modifier. Every coordinate and stroke
 * width is a grid value multiplied by u, with the icon centred on 12,12.
 */
@Composable
fun IcoEye(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier, off: Boolean = false) {
    // Keyed on color and off, so toggling the slash rebuilds the lambda. Size is not a key because
    // u is supplied at draw time.
    val draw = remember(color, off) {
        { scope: DrawScope, u: Float ->
            // Oeil : amande faite de deux arcs quadratiques en un seul trace,
            // pupille en cercle de rayon 3u ; barre oblique ronde quand off
            val s = 1.8f
            val w = s * u
            val lens = Path().apply {
                moveTo(2.5f * u, 12f * u)
                // Each quadratic peaks halfway between the endpoint y and the control y, so the
                // upper arc reaches 0.25·12 + 0.5·4.5 + 0.25·12 = 8.25 and the lower arc reaches
                // 15.75.
                quadraticBezierTo(12f * u, 4.5f * u, 21.5f * u, 12f * u)
                quadraticBezierTo(12f * u, 19.5f * u, 2.5f * u, 12f * u)
            }
            scope.drawPath(lens, color, style = Stroke(width = w,
                cap = StrokeCap.Butt, join = StrokeJoin.Round))
            scope.drawCircle(color, radius = 3f * u, center = Offset(12f * u, 12f * u),
                style = Stroke(width = s * u, cap = StrokeCap.Butt))
            // The slash is drawn last, so it paints over both the lens and the pupil.
            if (off) scope.drawLine(color, Offset(4.5f * u, 4.5f * u), Offset(19.5f * u, 19.5f * u),
                strokeWidth = 2f * u, cap = StrokeCap.Round)
        }
    }
    Ico(size, color, modifier, draw)
}

/** Move: folder outline with an arrow pointing right. */
@Composable
fun IcoMove(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember(color) {
        { scope: DrawScope, u: Float ->
            val w = 1.8f * u
            // The outline repeats its start point 3.5,6 to close the shape, and the round join
            // softens the corners of the tab.
            scope.drawPath(pathOf(u, 3.5f to 6f, 9.5f to 6f, 11.5f to 8.5f, 20.5f to 8.5f,
                20.5f to 18.5f, 3.5f to 18.5f, 3.5f to 6f),
                color, style = Stroke(width = w, join = StrokeJoin.Round))
            scope.drawPath(pathOf(u, 12f to 11.5f, 17f to 11.5f), color,
                style = Stroke(width = 1.7f * u, cap = StrokeCap.Round))
            // The arrowhead tip at 17.2 sits slightly past the shaft end at 17, so the round caps
            // overlap.
            scope.drawPath(pathOf(u, 14.8f to 9.3f, 17.2f to 11.5f, 14.8f to 13.7f), color,
                style = Stroke(width = 1.7f * u, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
        }
    }
    Ico(size, color, modifier, draw)
}

/** Profile: head as a circle + shoulders as a quadratic arc, stroke 1.9. */
@Composable
fun IcoPerson(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val draw = remember(color) {
        { scope: DrawScope, u: Float ->
            scope.drawCircle(color, radius = 4f * u, center = Offset(12f * u, 8f * u),
                style = Stroke(width = 1.9f * u, cap = StrokeCap.Butt))
            scope.drawPath(Path().apply {
                moveTo(4.5f * u, 20.5f * u)
                // The shoulder arc peaks at 0.25·20.5 + 0.5·13.5 + 0.25·20.5 = 17, which leaves a
                // 5-unit gap below the head's bottom edge at 8 + 4 = 12.
                quadraticBezierTo(12f * u, 13.5f * u, 19.5f * u, 20.5f * u)
            }, color, style = Stroke(width = 1.9f * u, cap = StrokeCap.Round))
        }
    }
    Ico(size, color, modifier, draw)
}

/*
 * Draws three line icons with Compose canvas calls, each passing its size, color and modifier to
 * Ico along with a drawing block. The block receives u, and every coordinate and stroke width is
 * multiplied by it, so the shapes keep their proportions at any size. All strokes are 1.9 units
 * wide.
 */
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

/** The icon of a folder's role (GmailSections keys); plain folders and labels get the folder or tag. */
@Composable
fun FolderIcon(role: String, color: Color, size: Dp = 22.dp) = when (role) {
    "inbox" -> IcoInbox(color, size)
    "starred" -> IcoStar(color, false, size)
    "snoozed" -> IcoClock(color, size)
    "important" -> IcoImportant(color, size)
    "sent" -> IcoSend(color, size)
    "scheduled" -> IcoScheduled(color, size)
    "drafts" -> IcoFile(color, size)
    "archive", "all" -> IcoArchive(color, size)
    "junk" -> IcoSpam(color, size)
    "trash" -> IcoTrash(color, size)
    "label" -> IcoTag(color, size)
    else -> IcoFolder(color, size)
}
