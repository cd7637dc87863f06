/*
 * Holds the app's fixed visual values as plain properties of one singleton object: semantic
 * colors, corner radii, elevations, spacing and video overlay settings. Composables read them
 * directly, and so do the text field defaults. Most entries are independent literals, but a few
 * are derived from others. The text aliases point at heading and body, and the functional tag
 * background is primary at reduced alpha. The header extension is topSheetRadius plus 6dp, which
 * gives 26dp + 6dp = 32dp. Editing a base value therefore also moves its dependents. The gradient
 * brush is a getter, so a new Brush is built on each read.
 */
package com.norvotia.followread.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 视觉参数（弧度、留白、语义色）。
 */
object AppVisualTokens {

    // region 语义色
    val primary = Color(0xFF2563EB)
    val primaryLight = Color(0xFFEFF6FF)
    val primaryIndicator = Color(0xFFDBEAFE)
    val pageBackground = Color(0xFFF8FAFC)
    val cardBackground = Color.White
    val bottomNavBackground = Color.White
    val border = Color(0xFFE2E8F0)
    val heading = Color(0xFF1E293B)
    val body = Color(0xFF475569)
    val caption = Color(0xFF94A3B8)
    /**
     * These take their values from heading and body, so changing either of those also changes
     * these aliases.
     */
    val textPrimary = heading
    val textSecondary = body
    /** 顶栏三段竖向渐变色 */
    val primaryGradientTop = Color(0xFF3B82F6)
    /**
     * The middle stop has the same value as primary, so the gradient passes through the main color
     * at its center.
     */
    val primaryGradientMid = Color(0xFF2563EB)
    val primaryGradientBottom = Color(0xFF1E40AF)

    /** 顶栏竖向渐变画刷 */
    val topAppBarVerticalGradientBrush: Brush
        get() = Brush.verticalGradient(listOf(primaryGradientTop, primaryGradientMid, primaryGradientBottom))

    /** 未选中 chip 的文字色 */
    val chipUnselectedText = Color(0xFF475467)
    val success = Color(0xFF10B981)

    val warning = Color(0xFFF59E0B)

    val danger = Color(0xFFEF4444)

    /** 功能类小标签 */
    val tagFunctionalBg = primary.copy(alpha = 0.1f)
    /**
     * Pairs with tagFunctionalBg, which is this same color at 0.1 alpha.
     */
    val tagFunctionalText = primary

    /** 内容分类标签 */
    val tagContentBg = Color(0xFFF1F5F9)
    val tagContentText = Color(0xFF64748B)
    // endregion

    // region 形状与阴影
    val cardRadius: Dp = 16.dp
    /** 主内容层上圆角 */
    val topSheetRadius: Dp = 26.dp

    /** 顶栏渐变区在标题下方露出的高度 */
    val primaryHeaderBlueExtensionBelowTitle: Dp = topSheetRadius + 6.dp
    val inlineTagRadius: Dp = 8.dp
    val inlineTagCompactRadius: Dp = 6.dp
    val iconContainerRadius: Dp = 14.dp
    val cardShadowElevation: Dp = 1.dp

    /** 分区卡片不使用 tonal 抬升 */
    val sectionCardTonalElevation: Dp = 0.dp
    /**
     * This is larger than cardShadowElevation (1.dp), so the content sheet overlapping the header
     * gradient sits higher than ordinary cards.
     */
    val headerContentSheetShadowElevation: Dp = 3.dp

    /** 选择题选项圆角 */
    val choiceOptionRadius: Dp = 12.dp

    /** 展示卡等大圆角 */
    val featureHeroRadius: Dp = 20.dp

    /** 主按钮圆角 */
    val primaryButtonRadius: Dp = 14.dp

    /** 白卡内容面距渐变顶缘的间距 */
    val primaryHeaderContentInsetTop: Dp = 74.dp

    /** 白卡内容面向上叠压顶栏渐变的距离 */
    val primaryHeaderContentSheetOverlap: Dp = 16.dp

    /** 顶栏标题行的竖直内边距 */
    val primaryHeaderTitleRowVerticalPadding: Dp = 18.dp

    /** 页面统一水平内边距 */
    val screenHorizontalPadding: Dp = 16.dp

    /** 页面统一竖直内边距 */
    val screenVerticalPadding: Dp = 12.dp

    /** 同一屏内相邻主块间距 */
    val sectionSpacing: Dp = 16.dp

    /** 分区标题至白卡之间的间隙 */
    val sectionTitleToCardSpacing: Dp = 8.dp

    /** 分区卡片内边距 */
    val sectionCardInnerPaddingHorizontal: Dp = 14.dp
    val sectionCardInnerPaddingVertical: Dp = 12.dp

    /** 列表项间距 */
    val listItemSpacing: Dp = 10.dp
    // endregion

    //region 视频浮层
    val videoOverlaySecondaryCircle = Color.Black.copy(alpha = 0.42f)
    /**
     * Both overlay fills are black at 0.42 alpha but are set separately, so changing one leaves
     * the other as it is.
     */
    val videoOverlaySpeedPillBackground = Color.Black.copy(alpha = 0.42f)
    /**
     * The 16dp corner radius is less than half of this 40dp height, so the pill ends stay rounded
     * rectangles rather than full semicircles.
     */
    val videoOverlaySpeedPillHeight = 40.dp
    val videoOverlaySpeedPillCornerRadius = 16.dp

    //endregion
}
