/*
 * Draw callback that paints the wrapped content, then lays a vertical gradient scrim of the given
 * colour over its full size. When blur works the scrim stays light so the blur shows through;
 * otherwise it is nearly opaque.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// 创建模糊遮罩效果的绘制函数
internal class BlurScrimDrawer(
    private val blurWorks: Boolean,
    private val frostedScrim: Color,
) : (ContentDrawScope) -> Unit {
    /**
     * Content is drawn first so the rectangle drawn afterwards sits on top, for example fading
     * from alpha 0.38 at the top to 0.42 at the bottom.
     */
    override fun invoke(drawWithContent: ContentDrawScope) {
        // 先绘制原始内容
        drawWithContent.drawContent()
        // 根据是否支持模糊效果选择不同的遮罩样式
        val brush =
            if (blurWorks) {
                // 支持模糊效果时的渐变（更透明）
                Brush.verticalGradient(
                    listOf(
                        frostedScrim.copy(alpha = 0.38f),
                        frostedScrim.copy(alpha = 0.42f),
                    ),
                )
            } else {
                // 不支持模糊效果时的渐变（更不透明）
                Brush.verticalGradient(
                    listOf(
                        frostedScrim.copy(alpha = 0.94f),
                        frostedScrim.copy(alpha = 0.97f),
                    ),
                )
            }
        // 绘制遮罩矩形
        drawWithContent.drawRect(brush = brush, size = drawWithContent.size)
    }
}
