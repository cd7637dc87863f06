/*
 * Runs one points exchange for a rule in a coroutine. It calls the repository with a fresh request
 * id. On success it reloads the balance, refreshes the user and reports the cost and the gained
 * time. On failure it maps limit error codes to messages and sets the matching limit flag.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.data.StudyRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 积分中心 Screen：规则兑换按钮 onClick 回调，触发 service 调用。 */
internal class ExchangeRuleClickAction(
    private val scope: CoroutineScope,
    private val rule: PointsExchangeRuleDto,
    private val studyRepo: StudyRepository,
    private val exchangingRuleId: MutableState<Long?>,
    private val onRefreshUser: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val balance: MutableState<PointsBalanceDto?>,
    private val hitDailyLimit: MutableState<Boolean>,
    private val hitMonthlyLimit: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Set before the request so this rule reads as busy until the reset at the end.
            exchangingRuleId.value = rule.id
            val requestId = "app_" + UUID.randomUUID().toString()
            val res = studyRepo.exchangePoints(rule.id, requestId)
            res.fold(
                onSuccess = {
                    val balRes = studyRepo.getPointsBalance()
                    if (balRes.isSuccess) balance.value = balRes.getOrNull()
                    onRefreshUser()
                    snackbarHostState.showSnackbar(
                        "兑换成功：-${it.costPoints} 积分，+${formatExchangeSeconds(it.importSeconds)}",
                    )
                },
                onFailure = { e ->
                    val rawMsg = e.message ?: ""
                    val msg = when {
                        // Codes are matched case-insensitively in the raw message; any other error
                        // shows its own message, or a generic failure text when the message is
                        // null.
                        rawMsg.contains("POINTS_EXCHANGE_DAILY_LIMIT", ignoreCase = true) ->
                            "今日已兑换过，明天再来"
                        rawMsg.contains("POINTS_EXCHANGE_MONTHLY_LIMIT", ignoreCase = true) ->
                            "本月最多可兑换60分钟导入时长"
                        else -> e.message ?: "兑换失败"
                    }
                    if (msg.contains("今日已兑换过")) hitDailyLimit.value = true
                    if (msg.contains("本月最多可兑换60分钟")) hitMonthlyLimit.value = true
                    snackbarHostState.showSnackbar(msg)
                },
            )
            // Runs after either branch; because showSnackbar suspends until the snackbar is
            // dismissed, the rule stays busy while the snackbar is visible.
            exchangingRuleId.value = null
        }
    }
}
