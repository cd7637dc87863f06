/*
 * Renders a points-exchange page with a balance card, a fixed hint banner, an optional
 * expiring-points banner and a list of exchange rules, each with a redeem button. Screen-local
 * Compose state holds the balance, rules, loading flag and error text; reload fills these on first
 * composition, and a when block picks a spinner, error, empty or list view from them. Tapping a
 * rule launches a coroutine that marks that rule busy, calls exchangePoints with a fresh request
 * id, and then either refetches the balance and calls onRefreshUser, or sets daily or monthly
 * limit flags from the error text. ExchangeRuleCard combines the balance, busy state and limit
 * flags to decide whether its button is enabled and which label it shows.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun PointsExchangeScreen(
    studyRepo: StudyRepository,
    onBack: () -> Unit,
    onOpenLogs: () -> Unit,
    onRefreshUser: () -> Unit = {},
) {
    // These four are kept as MutableState holders, not only as delegated vars, because reload
    // writes into the holders directly. The same holders are also handed to ReloadPointsAction for
    // the retry button.
    val balanceState = remember { mutableStateOf<PointsBalanceDto?>(null) }
    val rulesState = remember { mutableStateOf<List<PointsExchangeRuleDto>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var balance by balanceState
    val rules by rulesState
    val loading by loadingState
    val error by errorState
    // Holds the id of the rule whose exchange is in flight, or null. While it is non-null, every
    // card gets anyBusy = true and disables its button, so a second rule cannot be tapped during
    // an exchange.
    var exchangingRuleId by remember { mutableStateOf<Long?>(null) }
    // Both limit flags start false and are only ever set to true, from failure messages. They live
    // as long as the screen stays in composition and block every card, not only the card that
    // failed.
    var hitDailyLimit by remember { mutableStateOf(false) }
    var hitMonthlyLimit by remember { mutableStateOf(false) }

    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // 页面加载时拉取余额和规则
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition and not on
        // recomposition. It waits for the balance call and then the rules call, one after the
        // other.
        reload(studyRepo, loadingState, errorState, balanceState, rulesState)
    }

    Scaffold(
        topBar = { BrandedSecondaryTopBar("积分兑换", onBack = onBack) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = AppVisualTokens.pageBackground,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppVisualTokens.pageBackground),
        ) {
            // 积分余额区块
            ExchangeBalanceHeroCard(balance = balance?.balance ?: 0, onOpenLogs = onOpenLogs)

            // The limits in this text are a fixed string and are not derived from the loaded rules
            // or balance.
            ExchangeRuleHintBanner(
                text = "兑换规则：每人每天最多1次，每月最多60分钟导入时长",
            )
            // 即将过期提醒层
            val expiringSoon = balance?.expiringSoonPoints ?: 0
            // The banner shows only when a balance is loaded and reports a positive expiring
            // count, because a null balance yields 0. A null expiringSoonDays is shown as 7 days.
            if (expiringSoon > 0) {
                ExchangeExpiringBanner(
                    points = expiringSoon,
                    thresholdDays = balance?.expiringSoonDays ?: 7,
                    nearestExpireAt = balance?.nearestExpireAt,
                )
            }

            when {
                // Branch order matters. The spinner and the error view appear only while no rules
                // are held, so a reload that fails after rules were loaded keeps the list and
                // shows no error. Example: loading = false, error set and 3 rules leads to the
                // else branch.
                loading && rules.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(color = AppVisualTokens.primary)
                    }
                }
                error != null && rules.isEmpty() -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The branch condition already ensures error is non-null; the fallback
                        // only satisfies the type, since a delegated val is not smart-cast.
                        Text(error ?: "加载失败", color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(
                            onClick = ReloadPointsAction(scope, studyRepo, loadingState, errorState, balanceState, rulesState),
                        ) { Text("重试") }
                    }
                }
                // Reached only when loading has finished without an error and the rules call
                // returned an empty list.
                rules.isEmpty() -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("暂无可用兑换规则", color = AppVisualTokens.body)
                    }
                }
                else -> {
                    // Rules come in already sorted by sortOrder from reload, and this list keeps
                    // that order.
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = AppVisualTokens.screenHorizontalPadding),
                        contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // id is used as the item key, so it must be unique across rules.
                        // LazyColumn throws on duplicate keys.
                        items(rules, key = { it.id }) { rule ->
                            ExchangeRuleCard(
                                rule = rule,
                                currentBalance = balance?.balance ?: 0,
                                busy = exchangingRuleId == rule.id,
                                anyBusy = exchangingRuleId != null,
                                hitDailyLimit = hitDailyLimit,
                                hitMonthlyLimit = hitMonthlyLimit,
                                onClickExchange = {
                                    scope.launch {
                                        // Set inside the coroutine before the suspending call, so
                                        // this card shows a spinner and all buttons stay disabled
                                        // for the whole request.
                                        exchangingRuleId = rule.id
                                        // Each tap builds a new random id with an "app_" prefix,
                                        // so a second tap after a failure sends a different id.
                                        val res = studyRepo.exchangePoints(rule.id, "app_" + UUID.randomUUID().toString())
                                        // showSnackbar suspends until the snackbar is dismissed.
                                        // In the success branch, the balance refetch and
                                        // onRefreshUser therefore wait for the snackbar to close,
                                        // and exchangingRuleId stays set, with all buttons
                                        // disabled, for that time.
                                        res.fold(
                                            onSuccess = {
                                                snackbarHostState.showSnackbar("${rule.name} 兑换成功！")
                                                // 拉新余额，并刷新用户信息
                                                studyRepo.getPointsBalance().onSuccess { balance = it }
                                                onRefreshUser()
                                            },
                                            onFailure = { e ->
                                                val msg = e.message ?: "兑换失败"
                                                // 解析兑换限次错误，标记本月/本日限额，禁用按钮
                                                if (msg.contains("今日已兑换过")) {
                                                    // Limits are detected only by these substrings in
                                                    // the error message. Any other failure text leaves
                                                    // both flags false, so the user can retry.
                                                    hitDailyLimit = true
                                                }
                                                if (msg.contains("本月最多可兑换60分钟")) {
                                                    hitMonthlyLimit = true
                                                }
                                                snackbarHostState.showSnackbar(msg)
                                            },
                                        )
                                        // Runs after fold returns, that is after the snackbar
                                        // closes in either branch, and re-enables the buttons.
                                        exchangingRuleId = null
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

// 积分余额卡片
@Composable
private fun ExchangeBalanceHeroCard(
    balance: Int,
    onOpenLogs: () -> Unit,
) {
    // The Surface is transparent and only clips to rounded corners; the gradient is drawn by the
    // inner Box background, so it follows the clipped shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 12.dp)
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = Color.Transparent,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            AppVisualTokens.primaryGradientTop,
                            AppVisualTokens.primaryGradientBottom,
                        ),
                    ),
                )
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all the width left over, which keeps the log button
                // at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "可用积分",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Bottom alignment lines up the small unit text with the bottom of the large
                    // balance number.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            balance.toString(),
                            color = Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.size(4.dp))
                        Text(
                            "分",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 14.sp,
                        )
                    }
                }
                // 兑换记录入口
                TextButton(
                    onClick = onOpenLogs,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.White,
                    ),
                ) {
                    // The caller's onOpenLogs handles this button; the card itself does not
                    // navigate.
                    Text("兑换记录 >")
                }
            }
        }
    }
}

/** 单条兑换规则卡片 */
@Composable
internal fun ExchangeRuleCard(
    rule: PointsExchangeRuleDto,
    currentBalance: Int,
    busy: Boolean,
    anyBusy: Boolean,
    hitDailyLimit: Boolean,
    hitMonthlyLimit: Boolean,
    onClickExchange: () -> Unit,
) {
    // The caller passes 0 while the balance is not loaded, so any rule with a positive cost shows
    // as unaffordable until the balance arrives. Example: balance 50 and cost 60 give false.
    val enough = currentBalance >= rule.costPoints
    // Either limit blocks the card, whichever rule caused it.
    val blockedByLimit = hitDailyLimit || hitMonthlyLimit
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    rule.name,
                    color = AppVisualTokens.heading,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "可新增导入时长 ${formatExchangeSeconds(rule.importSeconds)}",
                    color = AppVisualTokens.body,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${rule.costPoints}",
                        color = AppVisualTokens.primary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.size(3.dp))
                    Text(
                        "积分",
                        color = AppVisualTokens.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The button is enabled only when the balance covers the cost, no exchange is in
            // flight and no limit has been hit.
            Button(
                onClick = onClickExchange,
                enabled = enough && !anyBusy && !blockedByLimit,
                shape = RoundedCornerShape(AppVisualTokens.primaryButtonRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppVisualTokens.primary,
                    disabledContainerColor = AppVisualTokens.border,
                    disabledContentColor = AppVisualTokens.caption,
                ),
            ) {
                // The label follows this precedence: busy, then daily limit, then monthly limit,
                // then affordability. Example: with a daily limit hit and too few points, the
                // label reads the daily-limit text, not the insufficient-points text.
                when {
                    busy -> CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    hitDailyLimit -> Text("本日机会已用完", fontSize = 12.sp)
                    hitMonthlyLimit -> Text("本月机会已用完", fontSize = 12.sp)
                    enough -> Text("立即兑换", fontSize = 12.sp)
                    else -> Text("积分不足", fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun ExchangeRuleHintBanner(text: String) {
    // A single-line banner with fixed colors that shows the text passed in.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 2.dp)
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = Color(0xFFEFF6FF),
        border = BorderStroke(1.dp, Color(0xFFBFDBFE)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            color = Color(0xFF1D4ED8),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Splits seconds into hours, minutes and seconds and drops the lower parts. For example, 3900
 * gives h=1, m=5, so "1小时5分"; 3600 gives "1小时"; 90 gives "1分钟" without the 30 s; 45 gives "45秒".
 * Zero or negative input returns "0".
 */
internal fun formatExchangeSeconds(sec: Int): String {
    if (sec <= 0) return "0"
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return when {
        h > 0 && m > 0 -> "${h}小时${m}分"
        h > 0 -> "${h}小时"
        m > 0 -> "${m}分钟"
        else -> "${s}秒"
    }
}

@Composable
private fun ExchangeExpiringBanner(
    points: Int,
    thresholdDays: Int,
    nearestExpireAt: String?,
) {
    // 只取日期部分（yyyy-MM-dd）
    val nearestDate = nearestExpireAt?.substringBefore('T')
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 6.dp)
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = Color(0xFFFFF7ED),
        border = BorderStroke(1.dp, Color(0xFFFED7AA)),
    ) {
        // The second line is added only when a date is present, so the banner height depends on
        // nearestExpireAt.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "你有 $points 积分将在 ${thresholdDays} 天内过期，请尽快兑换",
                color = Color(0xFFB45309),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // substringBefore returns the whole string when there is no 'T', so a value with no
            // time part is shown unchanged. A null or blank value skips the line.
            if (!nearestDate.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "最近一笔到期：$nearestDate",
                    color = Color(0xFF92400E),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

// 重新拉余额和规则，页面加载与重试时共用
internal suspend fun reload(
    studyRepo: StudyRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    balance: MutableState<PointsBalanceDto?>,
    rules: MutableState<List<PointsExchangeRuleDto>>,
) {
    // Clearing error and setting loading before the calls makes a retry with no rules show the
    // spinner branch instead of the old error.
    loading.value = true
    error.value = null
    repository@ run {
        // A failed balance call is not recorded. The balance keeps its previous value, which is
        // null on first load and is shown as 0, and no error is set.
        studyRepo.getPointsBalance().onSuccess { balance.value = it }
    }
    // sortedBy is stable, so rules with equal sortOrder keep the order in which they were
    // returned. If the call fails, rules keep their previous value and only error changes.
    studyRepo.getPointsExchangeRules()
        .onSuccess { rules.value = it.sortedBy { rule -> rule.sortOrder } }
        .onFailure { error.value = it.message ?: "加载兑换规则失败" }
    // Set after both calls whatever their outcome, so the when block in the screen then picks the
    // error, empty or list view.
    loading.value = false
}
