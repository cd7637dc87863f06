/*
 * Shows the points exchange rules as lazy list items, one ExchangeRuleCard per rule, reading the
 * shared states each time it is invoked. Each card gets the current balance, the rule id being
 * exchanged and the two limit flags as plain values. It also gets a new ExchangeRuleClickAction
 * holding the same MutableState objects, so that action can update state this content reads on the
 * next recomposition. Items are keyed by rule id.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope

private class ExchangeRulesContent(
    private val rules: MutableState<List<PointsExchangeRuleDto>>,
    private val balance: MutableState<PointsBalanceDto?>,
    private val exchangingRuleId: MutableState<Long?>,
    private val hitDailyLimit: MutableState<Boolean>,
    private val hitMonthlyLimit: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val onRefreshUser: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reads the list once, so the count, key and item lambdas all index the same list even if
        // the state is later replaced.
        val currentRules = rules.value
        lazyColumn.items(
            count = currentRules.size,
            key = { index -> currentRules[index].id },
            contentType = { null },
        ) { index ->
            val rule = currentRules[index]
            // busy is true only for the card whose rule id matches the rule being exchanged.
            ExchangeRuleCard(
                rule = rule,
                currentBalance = balance.value?.balance ?: 0,
                busy = exchangingRuleId.value == rule.id,
                // true while any rule's exchange request is still running
                anyBusy = exchangingRuleId.value != null,
                hitDailyLimit = hitDailyLimit.value,
                hitMonthlyLimit = hitMonthlyLimit.value,
                onClickExchange = ExchangeRuleClickAction(
                    scope = scope,
                    rule = rule,
                    studyRepo = studyRepo,
                    exchangingRuleId = exchangingRuleId,
                    onRefreshUser = onRefreshUser,
                    snackbarHostState = snackbarHostState,
                    balance = balance,
                    hitDailyLimit = hitDailyLimit,
                    hitMonthlyLimit = hitMonthlyLimit,
                ),
            )
        }
    }
}
