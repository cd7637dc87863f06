/*
 * Chooses between two private Material 3 color schemes based on a theme-mode string and provides
 * the result to its content through MaterialTheme. Only the color scheme is customized; typography
 * and shapes keep MaterialTheme's defaults.
 */
package com.norvotia.followread.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 浅色主题主色 */
private val primaryLight = Color(0xFF2563EB)
/**
 * Only the light scheme uses this value; the dark scheme sets its own onPrimary literal.
 */
private val onPrimary = Color.White
private val primaryContainerLight = Color(0xFFD6E3FF)
private val onPrimaryContainerLight = Color(0xFF001B3F)
private val secondaryLight = Color(0xFF0D7377)
private val tertiaryLight = Color(0xFFB45309)
private val tertiaryContainerLight = Color(0xFFFFDBB8)

/**
 * primary equals AppVisualTokens.primary; surfaceVariant is set only in the dark scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = onPrimary,
    primaryContainer = primaryContainerLight,
    onPrimaryContainer = onPrimaryContainerLight,
    secondary = secondaryLight,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFB8E8E8),
    onSecondaryContainer = Color(0xFF062020),
    tertiary = tertiaryLight,
    onTertiary = Color.White,
    tertiaryContainer = tertiaryContainerLight,
    onTertiaryContainer = Color(0xFF2D1600),
    surface = Color(0xFFF8F9FC),
    onSurface = Color(0xFF1C1B1F),
    onSurfaceVariant = Color(0xFF49454F),
    outline = Color(0xFF79747E),
)

// 未指定的槽位使用 M3 默认值
/** 深色主题主色：相对 [primaryLight] 提亮 */
private val primaryDark = Color(0xFF6B9EFF)
private val surfaceDark = Color(0xFF121212)
private val surfaceVariantDark = Color(0xFF2D2D2D)

/**
 * The dark on-container colors reuse the light container values. Dark onPrimaryContainer,
 * onSecondaryContainer and onTertiaryContainer equal the light primaryContainer,
 * secondaryContainer and tertiaryContainer.
 */
private val DarkColorScheme = darkColorScheme(
    primary = primaryDark,
    onPrimary = Color(0xFF0D1B3A),
    primaryContainer = Color(0xFF2D4A7A),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFF7DD4D8),
    onSecondary = Color(0xFF003738),
    secondaryContainer = Color(0xFF004F51),
    onSecondaryContainer = Color(0xFFB8E8E8),
    tertiary = Color(0xFFFFB77C),
    onTertiary = Color(0xFF4A2800),
    tertiaryContainer = Color(0xFF6B3D00),
    onTertiaryContainer = Color(0xFFFFDBB8),
    surface = surfaceDark,
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = surfaceVariantDark,
    onSurfaceVariant = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
)

/**
 * The default is "light", so a caller that passes no mode gets the light scheme even when the
 * system is dark.
 */
@Composable
fun FollowReadTheme(
    themeMode: String = "light",
    content: @Composable () -> Unit,
) {
    // Matching is exact and case-sensitive. Only "dark" and "light" force a scheme; any other
    // value, such as "Dark" or "system", follows isSystemInDarkTheme.
    val useDark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    // Both schemes are built once as top-level values; this call only picks which one to pass.
    MaterialTheme(
        colorScheme = if (useDark) DarkColorScheme else LightColorScheme,
        content = content
    )
}
