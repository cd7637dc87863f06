/*
 * Renders the exchange button's text from four flags, in medium weight.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** 兑换按钮文案：按兑换中 / 今日上限 / 本月上限 / 积分不足的顺序决定显示内容。 */
private class ExchangeRuleButtonLabel(
    private val busy: Boolean,
    private val hitDailyLimit: Boolean,
    private val hitMonthlyLimit: Boolean,
    private val enough: Boolean,
) {
    @Composable
    fun RowScope.Label() {
        // The first true flag wins: busy=false, hitDailyLimit=true and enough=false shows the
        // daily-limit text, not the insufficient-points one.
        Text(
            text = if (busy) "兑换中…"
            else if (hitDailyLimit) "今日已达上限"
            else if (hitMonthlyLimit) "本月已达上限"
            else if (!enough) "积分不足"
            else "立即兑换",
            fontWeight = FontWeight.Medium,
        )
    }
}
