/*
 * Draws small stroke icons with Compose draw calls. Each composable remembers a DrawScope lambda
 * keyed on its color and passes it, with size and modifier, to Ico. The lambda takes a scale u and
 * multiplies every coordinate and stroke width by it, so each shape is laid out on a 24-unit grid.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

/** Download = broca con flecha hacia abajo. */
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
