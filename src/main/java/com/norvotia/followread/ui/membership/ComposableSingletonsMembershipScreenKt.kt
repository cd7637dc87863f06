/*
 * Holds three composable lambdas that are built once, when the object is first initialized, and
 * then shared by callers. These are a retry label, a close icon tinted with the app's body colour,
 * and a confirm-payment label in titleSmall style.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norvotia.followread.ui.theme.AppVisualTokens

/** Compose 内联 lambda 单例，避免每次重组分配新实例 */
internal object `ComposableSingletons$MembershipScreenKt` {
    /**
     * The RowScope receiver means this lambda can only be invoked inside a Row-scoped content
     * slot.
     */
    internal val `lambda_1`: @Composable RowScope.() -> Unit = { Text(text = "重试") }
    internal val `lambda_2`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", tint = AppVisualTokens.body) }
    internal val `lambda_3`: @Composable RowScope.() -> Unit = { Text(text = "确认支付", style = MaterialTheme.typography.titleSmall) }
}
