/*
 * Defines three line icons (an eye with an optional slash, a folder with a right arrow, and a head
 * with shoulders) as composables. Each one remembers a drawing lambda that takes a DrawScope and a
 * scale u, and hands it to Ico with the size, color and modifier. Every coordinate and stroke
 * width is a grid value multiplied by u, with the icon centred on 12,12.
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

/** Deplacer : contour de dossier avec une fleche vers la droite. */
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

/** Profil : tete en cercle + epaules en arc quadratique, trait 1.9. */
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
