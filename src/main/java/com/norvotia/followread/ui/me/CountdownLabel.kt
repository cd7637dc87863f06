/*
 * Renders the SMS button label: the seconds left, such as "42s", while countdown is positive,
 * otherwise the request-code prompt.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RowScope.CountdownLabel(countdown: MutableIntState) {
    Text(if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码")
}
