/*
 * Draws stroked line icons for archive, spam and reply (with reply-all and forward variants)
 * through Ico. Each lambda multiplies every coordinate and stroke width by the factor it, so the
 * shapes scale with size.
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

@Composable
fun IcoArchive(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 1.8f, cap = StrokeCap.Butt, join = StrokeJoin.Round)
    // 盒体
    drawPath(pathOf(it, 4f to 5f, 20f to 5f, 20f to 9f, 4f to 9f, 4f to 5f), color, style = st)
    // Open U-shape that hangs from the lid's lower edge at y 9, set 1.5 units in on each side, so
    // the lid's edge closes its top.
    drawPath(pathOf(it, 5.5f to 9f, 5.5f to 19f, 18.5f to 19f, 18.5f to 9f), color, style = st)
    // 中央抽屉
    drawLine(color, Offset(10f * it, 13f * it), Offset(14f * it, 13f * it), st.width, StrokeCap.Round)
}

@Composable
fun IcoSpam(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 1.8f, cap = StrokeCap.Butt, join = StrokeJoin.Round)
    // 八边形圆角
    val p = Path()
    val r = 8.5f; val cx = 12f; val cy = 12f
    val n = 8
    for (i in 0 until n) {
        // Starting half a step (22.5°) off the axis gives flat left, right, top and bottom edges.
        // For i 0, a is 22.5°, so the vertex is near (19.85, 15.25).
        val a = Math.toRadians((i * (360.0 / n) + 360.0 / n / 2.0).toDouble())
        val x = cx + (r * kotlin.math.cos(a)).toFloat(); val y = cy + (r * kotlin.math.sin(a)).toFloat()
        if (i == 0) p.moveTo(x * it, y * it) else p.lineTo(x * it, y * it)
    }
    // Closing the path joins the last vertex back to the first one set by moveTo.
    p.close()
    drawPath(p, color, style = st)
    // 轻刺：竖线 + 中点
    drawLine(color, Offset(12f * it, 8f * it), Offset(12f * it, 13.5f * it), 2f * it, StrokeCap.Round)
    drawCircle(color, radius = 1.3f * it, center = Offset(12f * it, 16.8f * it))
}

@Composable
fun IcoReply(
    color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier,
    all: Boolean = false, forward: Boolean = false, rtl: Boolean = false,
) = Ico(size, color, modifier) {
    val st = Stroke(width = it * 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // forward 与 rtl 恰有一个为真时，箭头整体镜像为朝右
    val signL = if ((rtl != forward)) -1f else 1f   // 1 朝左，-1 朝右
    val tip = 12f - 5f * signL                      // 箭尖 x
    val tail = tip + 6f * signL                     // 柄末端 x
    // 箭头主体
    drawPath(pathOf(it, tail to 6f, tip to 12f, tail to 18f), color, style = st)
    // 箭柄
    val p = Path()
    p.moveTo((tip + 1f * signL) * it, 12f * it)
    // The control point sits at the end's x and at y 12, so the shaft leaves level with the tip
    // and bends down to y 19.
    p.quadraticBezierTo(20f * it * 0 + (if (signL > 0) 19f else 5f) * it, 12f * it, (if (signL > 0) 19f else 5f) * it, 19f * it)
    drawPath(p, color, style = Stroke(width = it * 2f, cap = StrokeCap.Round, join = StrokeJoin.Miter))
    // 回复全部：加第二层箭头，沿箭柄方向偏移一点
    if (all) {
        // When signL is 1, the second chevron moves toward the tail, to tip2 10.5 and tail2 16.5.
        val tip2 = tip + 3.5f * signL
        val tail2 = tail + 3.5f * signL
        drawPath(pathOf(it, tail2 to 6f, tip2 to 12f, tail2 to 18f), color, style = st)
    }
}
