/*
 * Draws a short tick line and a time label at each whole second inside the current viewport of a
 * horizontally scrolled timeline. Time maps linearly to x: second s sits at leadPaddingPx plus
 * s/totalDurationSec of the content width, minus the scroll offset. The visible seconds are found
 * by inverting that mapping at both canvas edges.
 */
package com.norvotia.followread.ui.player

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.ceil
import kotlin.math.floor

/** 刻度线与时间文字，随视口裁剪 */
internal class TickLabelsDrawer(
    private val totalDurationSec: Double,
    private val virtualContentWidthPx: Float,
    private val scrollDrawX: Float,
    private val leadPaddingPx: Float,
    private val tickDashPx: Float,
    private val tickGapPx: Float,
    private val tickLineColor: Color,
    private val tickTextColor: Color,
    private val tickLabelPx: Float,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.run {

            val w = size.width
            val h = size.height
            // Guards the later divisions by content width and duration, and skips drawing on an
            // empty canvas.
            if (w <= 0f || h <= 0f || totalDurationSec <= 0.0 || virtualContentWidthPx <= 0f) return

            // Example: 60 s over 600 px, with lead 20, scroll 200 and width 300, gives startT 18
            // and endT 48, so seconds 18 through 48 are drawn.
            val startT = ((scrollDrawX - leadPaddingPx) / virtualContentWidthPx * totalDurationSec)
                .coerceIn(0.0, totalDurationSec)
            val endT = ((scrollDrawX + w - leadPaddingPx) / virtualContentWidthPx * totalDurationSec)
                .coerceIn(0.0, totalDurationSec)
            val i0 = floor(startT).toInt().coerceAtLeast(0)
            // For 12.5 s the last index is 13; its time is clamped to 12.5 below, which puts that
            // tick at the content end.
            val i1 = ceil(endT).toInt().coerceAtMost(ceil(totalDurationSec).toInt())
            if (i0 > i1) return

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = tickTextColor.toArgb()
                textSize = tickLabelPx
            }
            val fm = paint.fontMetrics
            // 文字顶部位于刻度短线下方留白处，基线不超出画布底部
            val tx = tickDashPx + tickGapPx - fm.ascent
            val textBaselineY = tx.coerceAtMost(h - 1f)

            for (sInt in i0..i1) {
                val sf = sInt.toDouble().coerceIn(0.0, totalDurationSec)
                val x = leadPaddingPx + (sf / totalDurationSec).toFloat() * virtualContentWidthPx - scrollDrawX
                if (x < -48f || x > w + 48f) continue

                drawLine(
                    color = tickLineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, tickDashPx),
                    strokeWidth = 1f,
                )
                drawContext.canvas.nativeCanvas.drawText(formatTime(sf), x, textBaselineY, paint)
            }
        }
    }
}
