/*
 * Builds the top bar of secondary screens: a Material3 TopAppBar with a back arrow that calls
 * onBack, a one-line title that is ellipsised when too long, and any caller actions on the right.
 */
package com.norvotia.followread.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * 二级页顶栏：品牌渐变底 + 返回键 + 标题，右侧可放操作。
 */
@Composable
fun BrandedSecondaryTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The gradient is drawn by the background modifier behind the bar and the container colour is
    // transparent, so the brush shows through; the title and all icons are white to read on it.
    TopAppBar(
        title = {
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The content description gives screen readers a label for the arrow.
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = actions,
        modifier = Modifier.background(AppVisualTokens.topAppBarVerticalGradientBrush),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}
