/*
 * Draws a 1dp line in the tagContentBg colour across the top edge of the draw area, from x = 0 to
 * the full width, as a drawBehind callback.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

/** 顶部 1dp 轻分割线 */
internal object ListenUnderstandDrawLine : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        drawBehind.drawLine(AppVisualTokens.tagContentBg, Offset(0.0f, 0.0f), Offset(drawBehind.size.width, 0.0f), with(drawBehind) { 1.dp.toPx() })
    }
}
