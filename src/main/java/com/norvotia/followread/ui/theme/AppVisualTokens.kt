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
    val Primary = Color(0xFF2563EB)
    val PrimaryLight = Color(0xFFEFF6FF)
    val PrimaryIndicator = Color(0xFFDBEAFE)
    val PageBackground = Color(0xFFF8FAFC)
    val CardBackground = Color.White
    val BottomNavBackground = Color.White
    val Border = Color(0xFFE2E8F0)
    val Heading = Color(0xFF1E293B)
    val Body = Color(0xFF475569)
    val Caption = Color(0xFF94A3B8)
    /** 顶栏三段竖向渐变色 */
    val PrimaryGradientTop = Color(0xFF3B82F6)
    /**
     * Same value as Primary, so the middle of the header gradient matches the primary blue.
     */
    val PrimaryGradientMid = Color(0xFF2563EB)
    val PrimaryGradientBottom = Color(0xFF1E40AF)

    /** 顶栏竖向渐变画刷 */
    val TopAppBarVerticalGradientBrush: Brush
        get() = Brush.verticalGradient(listOf(PrimaryGradientTop, PrimaryGradientMid, PrimaryGradientBottom))

    /** 未选中 chip 的文字色 */
    val ChipUnselectedText = Color(0xFF475467)
    val Success = Color(0xFF10B981)

    val Warning = Color(0xFFF59E0B)

    val Danger = Color(0xFFEF4444)

    /** 功能类小标签 */
    val TagFunctionalBg = Primary.copy(alpha = 0.1f)
    /**
     * Text is full Primary over the same hue at 10% alpha, so the tag shows one colour at two
     * strengths.
     */
    val TagFunctionalText = Primary

    /** 内容分类标签 */
    val TagContentBg = Color(0xFFF1F5F9)
    val TagContentText = Color(0xFF64748B)
    // endregion

    // region 形状与阴影
    val CardRadius: Dp = 16.dp
    /** 主内容层上圆角 */
    val TopSheetRadius: Dp = 26.dp

    /** 顶栏渐变区在标题下方露出的高度 */
    val PrimaryHeaderBlueExtensionBelowTitle: Dp = TopSheetRadius + 6.dp
    val InlineTagRadius: Dp = 8.dp
    val InlineTagCompactRadius: Dp = 6.dp
    val IconContainerRadius: Dp = 14.dp
    val CardShadowElevation: Dp = 1.dp

    /** 分区卡片不使用 tonal 抬升 */
    val SectionCardTonalElevation: Dp = 0.dp
    val HeaderContentSheetShadowElevation: Dp = 3.dp

    /** 选择题选项圆角 */
    val ChoiceOptionRadius: Dp = 12.dp

    /** 展示卡等大圆角 */
    val FeatureHeroRadius: Dp = 20.dp

    /** 主按钮圆角 */
    val PrimaryButtonRadius: Dp = 14.dp

    /** 白卡内容面距渐变顶缘的间距 */
    val PrimaryHeaderContentInsetTop: Dp = 74.dp

    /** 白卡内容面向上叠压顶栏渐变的距离 */
    val PrimaryHeaderContentSheetOverlap: Dp = 16.dp

    /** 顶栏标题行的竖直内边距 */
    val PrimaryHeaderTitleRowVerticalPadding: Dp = 18.dp

    /** 页面统一水平内边距 */
    val ScreenHorizontalPadding: Dp = 16.dp

    /** 页面统一竖直内边距 */
    val ScreenVerticalPadding: Dp = 12.dp

    /** 同一屏内相邻主块间距 */
    val SectionSpacing: Dp = 16.dp

    /** 分区标题至白卡之间的间隙 */
    val SectionTitleToCardSpacing: Dp = 8.dp

    /** 分区卡片内边距 */
    val SectionCardInnerPaddingHorizontal: Dp = 14.dp
    /**
     * Used with the 14dp horizontal value above, giving cards 2dp less padding top and bottom than
     * at the sides.
     */
    val SectionCardInnerPaddingVertical: Dp = 12.dp

    /** 列表项间距 */
    val ListItemSpacing: Dp = 10.dp
    // endregion

    //region 视频浮层
    val VideoOverlaySecondaryCircle = Color.Black.copy(alpha = 0.42f)
    /**
     * Same 42% black as the secondary circle, so both overlay controls share one backdrop.
     */
    val VideoOverlaySpeedPillBackground = Color.Black.copy(alpha = 0.42f)
    val VideoOverlaySpeedPillHeight = 40.dp
    /**
     * 16dp is less than half of the 40dp height, so the pill ends are rounded corners rather than
     * full semicircles.
     */
    val VideoOverlaySpeedPillCornerRadius = 16.dp

    //endregion
}
