/*
 * Shows a full-screen splash with a theme-based vertical gradient, a book icon beside the app
 * name, and the slogan centred below. A single LaunchedEffect waits a fixed time and then calls
 * onFinish, so the caller decides what comes next, such as navigating away. All colours come from
 * MaterialTheme.colorScheme, so the screen follows the active theme.
 */
package com.norvotia.followread.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// App 开屏页：展示品牌和 slogan，停留一段时间后回调 onFinish
private const val APP_NAME = "句刻"
private const val SLOGAN = "英语习得好助手"
/**
 * Given in milliseconds, as delay expects; 1_800L waits 1.8 seconds before onFinish runs.
 */
private const val SPLASH_DURATION_MS = 1_800L

@Composable
fun SplashScreen(onFinish: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme

    // The Unit key starts the timer once, when the screen enters composition, and recomposition
    // does not restart it. If the screen leaves composition early, the coroutine is cancelled and
    // onFinish is never called. The effect keeps the onFinish from its first launch.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onFinish()
    }

    // 开屏页使用基于主题色的纵向渐变背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        colorScheme.primaryContainer.copy(alpha = 0.60f),
                        colorScheme.secondaryContainer.copy(alpha = 0.35f),
                        colorScheme.surface
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 品牌标志行：图标 + 品牌名
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, since the app name
                // beside it already carries the meaning.
                Icon(
                    imageVector = Icons.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = colorScheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = APP_NAME,
                    color = colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineLarge
                )
            }

            // This 20.dp gap separates the brand row from the slogan.
            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = SLOGAN,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}
