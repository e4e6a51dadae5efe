/*
 * Draws the logo on a Canvas in a 64-unit design space scaled to the canvas's smaller side. The
 * mark has four strokes: a blue stem, a red top bar and arc, a yellow arc, and a green arc with a
 * bottom bar. Each stroke fills its own overlapping window of progress, so animating progress from
 * 0 to 1 draws the mark in sequence.
 */
package com.peltalio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ============================== لوگوی دیدمیل ========================
val DBlue   = Color(0xFF4285F4)
val DRed    = Color(0xFFEA4335)
val DYellow = Color(0xFFFBBC04)
val DGreen  = Color(0xFF34A853)

// لوگوی دیدمیل — با progress (۰ تا ۱) بخش‌به‌بخش رسم می‌شود.
@Composable
fun DmailLogo(size: Dp = 64.dp, modifier: Modifier = Modifier, progress: Float = 1f) {
    Canvas(modifier.size(size)) {
        // Converts design units to pixels; a 128px square gives u = 2 and a 17px stroke.
        val u = this.size.minDimension / 64f
        fun sx(x: Float) = u * x
        fun sy(y: Float) = u * y
        // ضخامت ثابت خط
        val sw = u * 8.5f
        // Maps progress to 0..1 within [from, to]; progress 0.38 in the red window 0.18..0.58
        // gives 0.5.
        fun slice(from: Float, to: Float) = ((progress - from) / (to - from)).coerceIn(0f, 1f)

        // A 35-unit square, so every arc is circular; its top is y = 15 and its bottom is y = 50.
        val bowl = Rect(sx(15.5f), sy(15f), sx(50.5f), sy(50f)) // مرکز (33,32.5)

        // ساقه (بخش ابتدای رسم)
        val pStem = slice(0.00f, 0.28f)
        if (pStem > 0f) drawLine(DBlue, Offset(sx(21f), sy(15.5f)), Offset(sx(21f), sy(15.5f + 34f * pStem)), sw, StrokeCap.Round)
        // قرمز: خط بالایی و سپس کمانِ بالا تا راست
        val pT = slice(0.18f, 0.58f)
        if (pT > 0f) {
            // The first 30% of the red window draws the 12-unit bar to x = 33, the bowl's top
            // centre. The rest sweeps from -90° (top) clockwise to 0° (right), so the arc
            // continues from the bar's end.
            val bar = (pT / 0.30f).coerceIn(0f, 1f)
            val arc = ((pT - 0.30f) / 0.70f).coerceIn(0f, 1f)
            drawPath(Path().apply {
                moveTo(sx(21f), sy(15f)); lineTo(sx(21f + 12f * bar), sy(15f))
                if (arc > 0f) arcTo(bowl, -90f, 90f * arc, false)
            }, DRed, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // زرد: کمانِ ۴۵ درجه از راست به پایین
        val pMid = slice(0.52f, 0.74f)
        if (pMid > 0f) {
            // With the path still empty, forceMoveTo starts the arc at the bowl's right edge,
            // covering 0° to 45°.
            drawPath(Path().apply { arcTo(bowl, 0f, 45f * pMid, true) },
                DYellow, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Miter))
        }
        // سبز: ادامهٔ کمان تا پایین و سپس خط پایینی به سمت ساقه
        val pB = slice(0.68f, 1.00f)
        if (pB > 0f) {
            // The green arc takes 45° to 90° (bottom centre, x = 33). The bar then runs 12 units
            // left to x = 21, meeting the stem's lower end.
            val arc = (pB / 0.55f).coerceIn(0f, 1f)
            val bar = ((pB - 0.55f) / 0.45f).coerceIn(0f, 1f)
            drawPath(Path().apply {
                arcTo(bowl, 45f, 45f * arc, true)
                if (bar > 0f) lineTo(sx(33f - 12f * bar), sy(50f))
            }, DGreen, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
