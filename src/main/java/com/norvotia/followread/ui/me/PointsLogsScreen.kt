/*
 * Shows the user's points balance and a history of point changes, loading both through
 * StudyRepository when the screen first appears. reload writes into four MutableState holders that
 * PointsLogsScreen remembers, and the screen reads them to choose between a spinner, an error with
 * retry, an empty state or a scrolling list of PointsLogRow cards. Above that content sit a
 * gradient balance card and, when the balance reports points expiring soon, a warning banner; both
 * lead on through onGoExchange. Helper functions turn raw reason codes and timestamp strings into
 * labels, tones and short date text.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeLogDto
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.launch

/**
 * Display text and accent color for one reason code; ReasonTag derives its tinted fill and border
 * from tone.
 */
private data class ReasonPresentation(val label: String, val tone: Color)

/**
 * Maps a log entry's reason code to a fixed label and color; null or any code not listed here
 * falls to the generic label with the caption color, so unknown codes still render a tag.
 */
private fun presentReason(reason: String?): ReasonPresentation = when (reason) {
    "daily_checkin" -> ReasonPresentation("每日打卡", Color(0xFF10B981))
    "points_exchange" -> ReasonPresentation("积分兑换", Color(0xFFF59E0B))
    "invite_reward_inviter" -> ReasonPresentation("邀请好友", Color(0xFF7C3AED))
    "invite_reward_invitee_register" -> ReasonPresentation("新人注册礼", Color(0xFF0891B2))
    "invite_reward_invitee_firstcheckin" -> ReasonPresentation("首次打卡礼", Color(0xFF15803D))
    "manual_grant" -> ReasonPresentation("手工发放", Color(0xFF2563EB))
    "points_expired" -> ReasonPresentation("积分过期", Color(0xFF6B7280))
    else -> ReasonPresentation("积分变动", AppVisualTokens.caption)
}

/**
 * 重新拉取积分余额与流水；余额失败时保持原值，流水失败时写入错误信息。
 */
internal suspend fun reload(
    repository: StudyRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    balance: MutableState<PointsBalanceDto?>,
    logs: MutableState<List<PointsExchangeLogDto>>,
) {
    // Clears any previous error before fetching so a retry starts fresh; loading stays true until
    // the logs call finishes, on either branch.
    loading.value = true
    error.value = null
    // The balance request is awaited before the logs request; a failed result leaves balance
    // untouched, so a retry never blanks an already shown balance, and this failure sets no error
    // message.
    val b = repository.getPointsBalance()
    if (b.isSuccess) {
        balance.value = b.getOrNull()
    }
    // Only the logs result decides error: success replaces the whole list, while failure stores
    // the exception message, or the fallback text when the message is null, and keeps the old
    // list.
    val log = repository.getPointsLogs(100)
    log.fold(
        onSuccess = {
            logs.value = it
            loading.value = false
        },
        onFailure = {
            error.value = it.message ?: "加载失败"
            loading.value = false
        },
    )
}

/**
 * Owns all screen state and hands it to reload; the holders are remembered, so they survive
 * recomposition but are recreated, and refetched, when the screen leaves and re-enters
 * composition.
 */
@Composable
fun PointsLogsScreen(
    studyRepo: StudyRepository,
    onBack: () -> Unit,
    onGoExchange: () -> Unit,
    onOpenRules: () -> Unit = {},
) {
    val balance = remember { mutableStateOf<PointsBalanceDto?>(null) }
    val logs = remember { mutableStateOf<List<PointsExchangeLogDto>>(emptyList()) }
    // Starts as true so the first frame shows the spinner rather than the empty state while the
    // initial fetch is running.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Needed because click handlers are not suspend functions; retry launches reload in this
    // scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the initial fetch runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        reload(studyRepo, loading, error, balance, logs)
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "积分明细",
                onBack = onBack,
                actions = {
                    OutlinedButton(
                        onClick = onOpenRules,
                        shape = RoundedCornerShape(999.dp),
                        border = BorderStroke(1.dp, AppVisualTokens.primary),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = AppVisualTokens.primary),
                        modifier = Modifier.padding(horizontal = 10.dp),
                    ) {
                        Text("获取规则")
                    }
                },
            )
        },
        containerColor = AppVisualTokens.pageBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppVisualTokens.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Until the balance loads, or if it never loads, the card shows 0 for all three
            // figures.
            val b = balance.value
            PointsBalanceHeroCard(
                balance = b?.balance ?: 0,
                totalEarned = b?.totalEarned ?: 0,
                totalSpent = b?.totalSpent ?: 0,
                onGoExchange = onGoExchange,
            )

            // 即将过期提醒（仅当 expiringSoonPoints > 0 时展示）
            val expiringSoonPoints = balance.value?.expiringSoonPoints ?: 0
            if (expiringSoonPoints > 0) {
                // thresholdDays falls back to 7 when the balance gives no expiringSoonDays, so the
                // banner text always has a number.
                ExpiringSoonBanner(
                    points = expiringSoonPoints,
                    thresholdDays = balance.value?.expiringSoonDays ?: 7,
                    nearestExpireAt = balance.value?.nearestExpireAt,
                    onGoExchange = onGoExchange,
                )
            }
            Spacer(Modifier.height(4.dp))

            // Branch order matters: with an empty list, loading wins over error and an empty list
            // with neither shows the empty state; once logs are present, a loading flag or error
            // never hides them.
            if (loading.value && logs.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppVisualTokens.primary)
                }
            } else if (error.value != null && logs.value.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = error.value ?: "加载失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry reruns the same reload, which sets loading and clears error first, so
                    // the spinner branch replaces this view until the logs call finishes.
                    OutlinedButton(
                        onClick = { scope.launch { reload(studyRepo, loading, error, balance, logs) } },
                    ) { Text("重试") }
                }
            } else if (logs.value.isEmpty()) {
                EmptyStateView(onGoExchange = onGoExchange)
            } else {
                // Only the list scrolls; the balance card and banner sit above it in the outer
                // Column and stay in place.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 0.dp),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items carry no key, so rows are identified by their position in the list.
                    items(logs.value) { row ->
                        PointsLogRow(dto = row)
                    }
                }
            }
        }
    }
}

/**
 * Gradient card with the current balance, cumulative earned and spent totals and a shortcut to
 * exchange; the caller has already turned missing values into 0.
 */
@Composable
private fun PointsBalanceHeroCard(
    balance: Int,
    totalEarned: Int,
    totalSpent: Int,
    onGoExchange: () -> Unit,
) {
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
                .padding(horizontal = 20.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "当前积分",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Bottom alignment lines the small unit label up with the bottom of the large
                // balance number.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "$balance",
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = "分",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Signs are added here rather than taken from the data, so an earned total of
                    // 120 reads "+120" and a spent total of 50 reads "-50".
                    BalanceStat(label = "累计获得", value = "+${totalEarned}")
                    BalanceStat(label = "累计消耗", value = "-${totalSpent}")
                    // The weighted spacer absorbs the leftover width and pushes the exchange
                    // button to the right edge.
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onGoExchange,
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) {
                        Text("去兑换 ›")
                    }
                }
            }
        }
    }
}

/**
 * Label-over-value pair used twice in the hero card, in white tones chosen for the gradient
 * background.
 */
@Composable
private fun BalanceStat(label: String, value: String) {
    Column {
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One card per log entry: reason tag and optional remark on top, creation time and, for income
 * entries, the expiry label below, with the signed point change on the right.
 */
@Composable
internal fun PointsLogRow(dto: PointsExchangeLogDto) {
    val reason = presentReason(dto.reason)
    // Drives the sign prefix, the amount color and whether the expiry label may show; zero counts
    // as income.
    val isPositive = dto.changePoints >= 0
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
                    vertical = 12.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ReasonTag(label = reason.label, tone = reason.tone)
                    // 备注只显示一行
                    val remark = dto.remark?.takeIf { it.isNotBlank() }
                    // Blank or whitespace-only remarks are treated like null and leave no gap
                    // after the tag.
                    if (remark != null) {
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = remark,
                            color = AppVisualTokens.heading,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = formatLogTime(dto.createdAt),
                        color = AppVisualTokens.caption,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Computed for every row but shown only for income; null from
                    // formatExpireLabel, for a missing or malformed expiry, hides it.
                    val expire = formatExpireLabel(dto.expireAt)
                    // 只有收入记录才展示有效期
                    if (isPositive && expire != null) {
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = expire.text,
                            color = expire.tone,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // A change of 0 renders "+0" in the success color, while -20 renders "-20" because the
            // minus sign comes from the number itself.
            Text(
                text = if (isPositive) "+${dto.changePoints}" else "${dto.changePoints}",
                color = if (isPositive) AppVisualTokens.success else AppVisualTokens.danger,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 即将过期提醒横幅（仅当 expiringSoonPoints > 0 时展示）。 */
@Composable
private fun ExpiringSoonBanner(
    points: Int,
    thresholdDays: Int,
    nearestExpireAt: String?,
    onGoExchange: () -> Unit,
) {
    // Keeps only the date part by cutting at the first T; a string without T is kept whole, and
    // the second line below appears only when a non-blank date remains.
    val dateShort = nearestExpireAt?.substringBefore('T')
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 6.dp)
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = Color(0xFFFFF7ED),
        border = BorderStroke(1.dp, Color(0xFFFED7AA)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "你有 $points 积分将在 $thresholdDays 天内过期",
                    color = Color(0xFFB45309),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!dateShort.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "最近一笔到期：$dateShort",
                        color = Color(0xFF92400E),
                        fontSize = 11.sp,
                    )
                }
            }
            TextButton(
                onClick = onGoExchange,
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFB45309)),
            ) {
                Text("去兑换")
            }
        }
    }
}

/**
 * 渲染流水卡片上的「· 有效期至 yyyy-MM-dd」标签。
 * - 0～7 天内到期用橙色高亮（与即将过期横幅同色），其余用说明文字色。
 */
private data class ExpireLabel(val text: String, val tone: Color)

/**
 * Returns null when the expiry is missing, blank or its date part is not exactly ten characters;
 * otherwise it always returns a label with that date part, and only the tone depends on the days
 * left.
 */
private fun formatExpireLabel(expireAt: String?): ExpireLabel? {
    if (expireAt.isNullOrBlank()) return null
    val short = expireAt.substringBefore('T')
    /**
     * A date in yyyy-MM-dd form is ten characters long; any other length is rejected here before
     * parsing is attempted.
     */
    if (short.length != 10) return null
    val urgent = Color(0xFFB45309)
    val caption = AppVisualTokens.caption
    /**
     * Counts days from today's date in the device's default time zone to the expiry date, so three
     * days ahead gives 3 and yesterday gives -1; a ten-character string that fails to parse
     * becomes Int.MAX_VALUE and still shows, in the caption tone.
     */
    val daysLeft = try {
        val d = LocalDate.parse(short)
        ChronoUnit.DAYS.between(LocalDate.now(), d).toInt()
    } catch (_: Exception) {
        Int.MAX_VALUE
    }
    /**
     * An expiry today gives 0 and is highlighted, 8 days ahead gives 8 and is not, and any past
     * date is negative and also falls back to caption.
     */
    val tone = if (daysLeft in 0..7) urgent else caption
    return ExpireLabel(text = "· 有效期至 $short", tone = tone)
}

/**
 * Pill-shaped tag whose fill and border are the tone at 10% and 20% alpha, with the label in the
 * full-strength tone.
 */
@Composable
private fun ReasonTag(label: String, tone: Color) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = tone.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.20f)),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shown when loading has finished without an error and no logs came back; its button leads to
 * exchange like the other exchange links.
 */
@Composable
private fun EmptyStateView(onGoExchange: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "还没有积分流水",
            color = AppVisualTokens.heading,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "每日打卡、邀请好友都能获得积分，积分可兑换导入时长。",
            color = AppVisualTokens.body,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = onGoExchange,
        ) {
            Text("去兑换积分 ›")
        }
    }
}

/**
 * Turns a timestamp in yyyy-MM-ddTHH:mm:ss form into yyyy-MM-dd HH:mm by replacing every T with a
 * space and keeping the first 16 characters; null or blank gives "-", and shorter strings come
 * back whole.
 */
private fun formatLogTime(raw: String?): String {
    if (raw.isNullOrBlank()) return "-"
    val t = raw.replace('T', ' ').take(16) // "YYYY-MM-DD HH:MM"
    return t
}
