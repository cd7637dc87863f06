/*
 * Holds three fixed composable lambdas for the feedback screen. Two show example hint text in the
 * caption colour, and one draws a small close icon labelled for removing the picked image.
 */
package com.norvotia.followread.ui.feedback

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * Lambda 内部类：为 [FeedbackScreen] 等可组合参数提供稳定引用，避免每次重组都重新分配。
 */
internal object ComposableSingletonsFeedbackScreenKt {
  /**
   * Example text for the feedback content, in the caption colour.
   */
  val lambda_1: @Composable () -> Unit = {
    Text(text = "例如：导入后卡住在处理中、投屏连接失败、希望增加某个功能...", color =
        AppVisualTokens.caption)
  }

  /**
   * A 14dp close icon whose content description marks it as the control that removes the image.
   */
  val lambda_2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "移除图片", modifier = Modifier.size(14.dp))
  }

  /**
   * Example text for the contact field, also in the caption colour.
   */
  val lambda_3: @Composable () -> Unit = {
    Text(text = "例如：微信 / 手机号 / 邮箱", color = AppVisualTokens.caption)
  }
}
