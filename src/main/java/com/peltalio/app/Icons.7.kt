/*
 * Draws three outline icons, an inbox tray, a page with a folded corner and a tag, as round-joined
 * strokes 1.8u wide. Their points sit between 3.5 and 20.5 on a grid, and the draw lambda receives
 * u to scale them.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
