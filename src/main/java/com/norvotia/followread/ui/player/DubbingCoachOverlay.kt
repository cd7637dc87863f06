package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these labels be passed as button content.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text("上一步") }

private val lambda2: @Composable RowScope.() -> Unit = { Text("跳过") }
