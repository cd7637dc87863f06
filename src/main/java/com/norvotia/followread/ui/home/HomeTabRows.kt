/*
 * Draws the rows of the home tab that HomeTab's lazy list places one under another. Rows share the
 * HomeCard frame and side padding, and most take State objects from HomeTab and read their values
 * inside, so the data itself lives in HomeViewModel and the stats store. Taps go out as callbacks
 * or as view-model calls such as check-in, retry and download, and the hero card and each recent
 * item open a record through openRecord, which guards against a missing public id.
 */
package com.norvotia.followread.ui.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.StudyRecordItem
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.importSingleFileDurationHintLine
import com.norvotia.followread.ui.material.MaterialItemThumbnail
import com.norvotia.followread.ui.theme.AppVisualTokens

/** White card used by every home row below the banner. */
@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    // The padding sits outside the Surface, so cards line up with the screen padding, and 6 dp
    // above and below gives 12 dp between stacked cards.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 6.dp),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation,
        content = content,
    )
}

/** Opens follow-read for a record; a material without a public id cannot be opened. */
private fun openRecord(item: StudyRecordItem, context: Context, onMaterialClick: (String, Int) -> Unit) {
    val publicId = item.material.publicId
    // A blank id is treated like null, so the callback only ever receives a non-blank id.
    if (publicId.isNullOrBlank()) {
        toastCenter(context, "素材暂不可用")
    } else {
        onMaterialClick(publicId, item.material.durationSec)
    }
}

/**
 * Banner with the app name and slogan over the brand gradient; the status-bar padding comes after
 * the background, so the gradient reaches under the status bar while the text stays below it.
 */
@Composable
internal fun HomeTabHeroBanner(cs: ColorScheme) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppVisualTokens.topAppBarVerticalGradientBrush)
            .statusBarsPadding()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 20.dp),
    ) {
        Text(
            text = "句刻",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = cs.onPrimary,
        )
        Spacer(Modifier.height(4.dp))
        // The slogan uses onPrimary at 85 percent alpha so it sits slightly behind the name.
        Text(
            text = "精听跟读 · 助你开口",
            style = MaterialTheme.typography.bodyMedium,
            color = cs.onPrimary.copy(alpha = 0.85f),
        )
    }
}

@Composable
internal fun HomeTabBindPhonePrompt(
    onBindPhoneClick: () -> Unit,
    promptState: MutableState<HomeBindPhonePrompt>,
) {
    // The when covers all three prompt cases; None returns from the composable before any layout,
    // so the row takes no space.
    val text = when (val prompt = promptState.value) {
        is HomeBindPhonePrompt.InvitePending -> "绑定手机号即可领取邀请奖励 ${prompt.points} 积分"
        HomeBindPhonePrompt.ImportTrialOnly -> "当前仅可试用导入，绑定手机号后可正常导入素材"
        HomeBindPhonePrompt.None -> return
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = 6.dp),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.primaryLight,
    ) {
        // Only start padding is set, so the close button reaches the right edge with its own touch
        // area.
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the message wrap and leaves room for both buttons.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = AppVisualTokens.heading,
            )
            // Binding is left to the caller; the prompt itself only changes again once HomeTab's
            // effect reruns for a changed user or phone.
            TextButton(onClick = onBindPhoneClick) { Text("去绑定") }
            // Closing only hides the prompt until the user changes.
            IconButton(onClick = { promptState.value = HomeBindPhonePrompt.None }) {
                Icon(Icons.Filled.Close, contentDescription = "关闭", tint = AppVisualTokens.caption)
            }
        }
    }
}

/**
 * Hero card whose heading and library button depend on hasImportedMaterials, with a link to the
 * first item of the recent list.
 */
@Composable
internal fun HomeTabHeroCard(
    isMember: Boolean?,
    onUploadClick: () -> Unit,
    onAllRecordsClick: () -> Unit,
    uiState: State<HomeUiState>,
    context: Context,
    onMaterialClick: (String, Int) -> Unit,
) {
    val state = uiState.value
    // firstOrNull makes the last-studied link disappear on an empty list instead of failing.
    val latest = state.items.firstOrNull()
    HomeCard {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = if (state.hasImportedMaterials) "继续你的跟读练习" else "导入第一个素材，开始跟读",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = AppVisualTokens.heading,
            )
            Spacer(Modifier.height(4.dp))
            // The hint line is chosen by importSingleFileDurationHintLine from membership; a null
            // isMember, while no user is loaded, is passed through as it is.
            Text(
                text = importSingleFileDurationHintLine(isMember),
                style = MaterialTheme.typography.bodySmall,
                color = AppVisualTokens.caption,
            )
            if (latest != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "上次学习：${latest.material.title}",
                    modifier = Modifier.clickable { openRecord(latest, context, onMaterialClick) },
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppVisualTokens.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = onUploadClick,
                    shape = RoundedCornerShape(AppVisualTokens.primaryButtonRadius),
                    colors = ButtonDefaults.buttonColors(containerColor = AppVisualTokens.primary),
                ) { Text("导入素材") }
                // The library button only shows once materials have been imported; the import
                // button is always there.
                if (state.hasImportedMaterials) {
                    OutlinedButton(
                        onClick = onAllRecordsClick,
                        shape = RoundedCornerShape(AppVisualTokens.primaryButtonRadius),
                    ) { Text("素材库") }
                }
            }
        }
    }
}

/**
 * Check-in card: the status text and button label follow the loading and checked flags, and a
 * check-in sends today's local study seconds to the view model.
 */
@Composable
internal fun HomeTabCheckinCard(
    onCheckinHistoryClick: () -> Unit,
    uiState: State<HomeUiState>,
    todayStats: State<StudyStatsStore.LocalDailyStats>,
    viewModel: HomeViewModel,
) {
    val context = LocalContext.current
    val state = uiState.value
    // Each hint is shown once, then cleared.
    LaunchedEffect(state.checkinHint) {
        // If clearing leaves the hint null, the rerun caused by the changed key shows nothing.
        state.checkinHint?.let {
            toastCenter(context, it)
            viewModel.consumeCheckinHint()
        }
    }
    HomeCard {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "每日打卡",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = AppVisualTokens.heading,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Until the status is loaded the loading message shows whatever checkedToday
                    // holds; local minutes use integer division, so 119 seconds reads as 1 minute.
                    Text(
                        text = when {
                            !state.checkinStatusLoaded -> "打卡状态加载中…"
                            state.checkedToday -> "今日已打卡，获得 ${state.todayRewardPoints} 积分"
                            else -> "今日已学习 ${todayStats.value.totalDurationSec / 60} 分钟，打卡领积分"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = AppVisualTokens.body,
                    )
                    // The streak line stays hidden until the status loads, so a default count is
                    // not shown as a real one.
                    if (state.checkinStatusLoaded) {
                        Text(
                            text = "已连续打卡 ${state.checkinContinuousDays} 天",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppVisualTokens.caption,
                        )
                    }
                }
                // Disabled while a request runs or after checking in, which keeps taps from
                // sending a second check-in; the seconds are read at tap time, not at composition.
                Button(
                    onClick = { viewModel.performCheckin(todayStats.value.totalDurationSec) },
                    enabled = !state.checkinLoading && !state.checkedToday,
                    shape = RoundedCornerShape(AppVisualTokens.primaryButtonRadius),
                    colors = ButtonDefaults.buttonColors(containerColor = AppVisualTokens.primary),
                ) {
                    Text(
                        when {
                            // The label order matches the enabled rule: in progress first, then
                            // done.
                            state.checkinLoading -> "打卡中…"
                            state.checkedToday -> "已打卡"
                            else -> "打卡"
                        },
                    )
                }
            }
            TextButton(onClick = onCheckinHistoryClick) { Text("打卡记录") }
        }
    }
}

/**
 * Fixed-height box with a centred spinner, shown while the recent list is loading.
 */
@Composable
internal fun HomeTabRecentLoading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = AppVisualTokens.primary)
    }
}

/**
 * Three stats side by side: today's minutes and read sentences from the local store, and the
 * continuous-days count collected in HomeTab.
 */
@Composable
internal fun HomeTabLearningStats(
    todayStats: State<StudyStatsStore.LocalDailyStats>,
    continuousDays: State<Int>,
) {
    val stats = todayStats.value
    HomeCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Minutes again use integer division, so 150 seconds shows 2.
            HomeStatItem(value = (stats.totalDurationSec / 60).toString(), label = "今日学习(分钟)")
            HomeStatItem(value = stats.readSentenceCount.toString(), label = "今日跟读(句)")
            // This streak is the local study count, separate from the check-in streak on the card
            // above.
            HomeStatItem(value = continuousDays.value.toString(), label = "连续学习(天)")
        }
    }
}

/**
 * Value stacked over its label, centred; used only by the stats row.
 */
@Composable
private fun HomeStatItem(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = AppVisualTokens.heading,
        )
        Text(text = label, style = MaterialTheme.typography.bodySmall, color = AppVisualTokens.caption)
    }
}

/**
 * Header of the recent list with a link to all records, followed by an error with retry or a note
 * for an empty list.
 */
@Composable
internal fun HomeTabRecentHeader(
    onAllRecordsClick: () -> Unit,
    viewModel: HomeViewModel,
    uiState: State<HomeUiState>,
) {
    val state = uiState.value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding)
            .padding(top = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "最近学习",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = AppVisualTokens.heading,
            )
            TextButton(onClick = onAllRecordsClick) { Text("全部记录") }
        }
        val error = state.error
        // The error check comes first, so an error is shown even if items remain; with items and
        // no error nothing is added under the title.
        when {
            error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry calls loadRecent again; clearing the error is left to the view model.
                TextButton(onClick = { viewModel.loadRecent() }) { Text("重试") }
            }
            state.items.isEmpty() -> Text(
                text = "暂无学习记录",
                modifier = Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodySmall,
                color = AppVisualTokens.caption,
            )
        }
    }
}

/**
 * One recent record as a clickable card: thumbnail, title, last-study time, count of sentences to
 * revisit, and a download status on the right.
 */
@Composable
internal fun HomeTabRecentItem(
    item: StudyRecordItem,
    context: Context,
    onMaterialClick: (String, Int) -> Unit,
    viewModel: HomeViewModel,
    uiState: State<HomeUiState>,
) {
    val publicId = item.material.publicId
    val state = uiState.value
    HomeCard {
        // clickable comes before padding, so the whole row including its padding is the touch
        // area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { openRecord(item, context, onMaterialClick) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The primary-coloured box sits behind the thumbnail and shows wherever the thumbnail
            // leaves gaps.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(AppVisualTokens.primary, RoundedCornerShape(AppVisualTokens.inlineTagRadius)),
            ) {
                // MaterialItemThumbnail returns a composable lambda, which is invoked here.
                MaterialItemThumbnail(item.material)()
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.material.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = AppVisualTokens.heading,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // "yyyy-MM-ddTHH:mm:ss..." is shown as "yyyy-MM-dd HH:mm", without zone conversion.
                Text(
                    text = "上次学习 ${item.lastStudyAt.replace('T', ' ').take(16)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = AppVisualTokens.caption,
                )
                // The revisit line only appears when at least one sentence is marked not
                // proficient.
                if (item.notProficientCount > 0) {
                    Text(
                        text = "待巩固 ${item.notProficientCount} 句",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppVisualTokens.warning,
                    )
                }
            }
            // Download keeps the media for offline play.
            if (publicId != null) {
                // Without a public id no download control is drawn; local takes priority over
                // downloading, so a finished download shows the done icon even if the id is still
                // in the downloading set.
                when {
                    state.localMaterialPublicIds.contains(publicId) ->
                        Icon(Icons.Filled.DownloadDone, contentDescription = "已下载", tint = AppVisualTokens.success)
                    // The spinner has no click handler, so no second download can start from here
                    // while one runs.
                    state.downloadingMaterialPublicIds.contains(publicId) ->
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else -> IconButton(onClick = { viewModel.downloadToLocal(publicId) }) {
                        Icon(Icons.Filled.Download, contentDescription = "下载", tint = AppVisualTokens.primary)
                    }
                }
            }
        }
    }
}
