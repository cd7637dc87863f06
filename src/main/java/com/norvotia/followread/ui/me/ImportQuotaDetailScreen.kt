/*
 * Shows the user's import quota: the screen fetches an ImportQuotaDetail through AuthRepository,
 * then shows a summary card and one row per quota batch. Loading, error and detail live in three
 * MutableState holders that the screen creates and the loader writes. The screen reads them to
 * choose between a spinner, an error with retry, and the list. Private helpers turn raw source
 * codes, batch statuses and ISO timestamps into display labels, and every duration is formatted
 * from seconds by formatImportRemainingSecondsDisplay.
 */
package com.norvotia.followread.ui.me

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvotia.followread.api.models.ImportQuotaBatch
import com.norvotia.followread.api.models.ImportQuotaDetail
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.ui.formatImportRemainingSecondsDisplay
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Codes are matched after trimming and lowercasing, so " Bind_Phone " maps to the phone reward
 * label. Unknown codes are shown as they arrived, untrimmed. A null or blank code falls back to
 * the generic "other" label.
 */
private fun sourceLabel(source: String?): String =
    when (source?.trim()?.lowercase()) {
        "points_exchange" -> "积分兑换"
        "bind_phone", "free_init_phone", "phone_oneclick_register", "phone_sms_register" -> "绑定手机奖励"
        "duration_pack_purchase" -> "时长包"
        "manual_adjust" -> "系统/运营调整"
        else -> source?.takeUnless { it.isBlank() } ?: "其他"
    }

/**
 * Null and blank both mean there is no fixed expiry, so a fixed sentence is shown instead of a
 * date.
 */
private fun formatExpireLine(iso: String?): String =
    if (iso.isNullOrBlank()) {
        "未设置固定到期日（以服务端规则为准）"
    } else {
        // Takes the first ten characters, the yyyy-MM-dd part of a full ISO timestamp, so the time
        // and zone are dropped. A string shorter than ten characters is shown whole.
        val datePart = if (iso.length >= 10) iso.take(10) else iso
        "有效期至 $datePart"
    }

@Composable
fun ImportQuotaDetailScreen(
    authRepo: AuthRepository,
    onBack: () -> Unit,
) {
    // The scope is bound to this composition, so a fetch still running is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // These holders are created once and handed to the loader, which writes them. The delegated
    // reads below make the screen recompose when they change.
    val detailState = remember { mutableStateOf<ImportQuotaDetail?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val detail by detailState
    val loading by loadingState
    val error by errorState
    // Remembered so one action, bound to the same scope, repository and state holders, serves both
    // the first load and the retry button.
    val reload = remember { ReloadImportQuotaDetail(scope, authRepo, loadingState, errorState, detailState) }

    // The Unit key makes the first fetch run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "导入额度",
                onBack = onBack,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppVisualTokens.pageBackground),
        ) {
            when {
                // The spinner and the error view only replace the content while no detail has
                // loaded yet. A later reload or failure keeps the last good list on screen.
                loading && detail == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AppVisualTokens.primary)
                    }
                }
                // A failed reload clears the error when it starts and sets loading, so pressing
                // retry swaps this view for the spinner until the result arrives.
                error != null && detail == null -> {
                    Column(
                        Modifier.fillMaxSize().padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            error ?: "加载失败",
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(onClick = reload) { Text("重试") }
                    }
                }
                else -> {
                    // This branch also runs when loading is done, there is no error and detail is
                    // still null. SummaryCard then shows zero totals and the batch list is empty.
                    val d = detail
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = AppVisualTokens.screenHorizontalPadding),
                        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item {
                            SummaryCard(d)
                        }
                        // A missing batch list renders as no rows rather than failing.
                        val batches = d?.batches.orEmpty()
                        items(batches) { batch ->
                            BatchRow(batch)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SummaryCard(d: ImportQuotaDetail?) {
    // Missing fields count as zero or absent, so a null detail still produces a complete card.
    val total = d?.totalImportSeconds ?: 0
    val nearest = d?.nearestExpireAt
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "合计可导入",
                color = AppVisualTokens.caption,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                formatImportRemainingSecondsDisplay(total),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // A blank nearest expiry gets its own "none" message here, not the generic
            // no-fixed-date wording from formatExpireLine.
            Text(
                if (!nearest.isNullOrBlank()) {
                    "最近到期：${formatExpireLine(nearest)}"
                } else {
                    "最近到期：暂无（或当前无带日期的额度池）"
                },
                color = AppVisualTokens.body,
                style = MaterialTheme.typography.bodyMedium,
            )
            val pool = d?.membershipPool
            // The pool line appears only with a positive remaining balance. A pool with null or
            // zero seconds is hidden entirely.
            if (pool != null && (pool.remainingSeconds ?: 0) > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "会员购买额度：" +
                        formatImportRemainingSecondsDisplay(pool.remainingSeconds ?: 0) +
                        "，" +
                        formatExpireLine(pool.validUntil),
                    color = AppVisualTokens.body,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val baseBuy = d?.baseImportSeconds ?: 0
            val credit = d?.creditImportSeconds ?: 0
            // The breakdown appears when either part is positive, and both parts are always
            // listed. For example, base 0 and credit 600 still show the purchased part formatted
            // from zero.
            if (baseBuy > 0 || credit > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    buildString {
                        append("构成：会员购买 ")
                        append(formatImportRemainingSecondsDisplay(baseBuy))
                        append(" · 赠送/兑换 ")
                        append(formatImportRemainingSecondsDisplay(credit))
                    },
                    color = AppVisualTokens.body,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Without a server status, a batch counts as active while it still has seconds left.
@Composable
private fun resolvedBatchStatus(batch: ImportQuotaBatch): String =
    batch.batchStatus?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        ?: if ((batch.remainingSeconds ?: 0) > 0) "active" else "exhausted"

/**
 * Receives the already normalized status. Any unrecognized value is displayed as the raw lowercase
 * code.
 */
private fun statusLabel(status: String): String =
    when (status) {
        "active" -> "可用"
        "exhausted" -> "已用完"
        "expired" -> "已过期"
        else -> status
    }

@Composable
internal fun BatchRow(batch: ImportQuotaBatch) {
    // The status is resolved once and drives the status label, the right-hand text and its color
    // together.
    val st = resolvedBatchStatus(batch)
    val total = batch.totalSeconds
    val used = batch.usedSeconds
    // The usage line needs both numbers. If either total or used is null, the line is omitted, not
    // shown as zero.
    val usageLine = if (total != null && used != null) {
        buildString {
            append("发放 ")
            append(formatImportRemainingSecondsDisplay(total))
            append("，已用 ")
            append(formatImportRemainingSecondsDisplay(used))
        }
    } else {
        null
    }
    // Only active batches show remaining time. Expired batches show the expired text, and every
    // other status, including unknown ones, shows the used-up text, even though statusLabel shows
    // the raw code.
    val rightText = when (st) {
        "active" -> formatImportRemainingSecondsDisplay(batch.remainingSeconds ?: 0)
        "expired" -> "已过期"
        else -> "已用完"
    }
    // Only active batches get the primary accent. All other states are rendered in the muted
    // caption color.
    val rightColor = if (st == "active") {
        AppVisualTokens.primary
    } else {
        AppVisualTokens.caption
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 lets the text column take the leftover width, so the right-hand amount
            // keeps its natural size.
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        sourceLabel(batch.source),
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    Text(
                        statusLabel(st),
                        color = AppVisualTokens.caption,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    formatExpireLine(batch.expireAt),
                    color = AppVisualTokens.body,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (usageLine != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        usageLine,
                        color = AppVisualTokens.caption,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                rightText,
                color = rightColor,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/**
 * Writes only through the given holders. On success the detail is replaced and the error stays
 * cleared. On failure the previous detail is kept and only the error message is set.
 */
internal fun reload(
    scope: CoroutineScope,
    authRepo: AuthRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<ImportQuotaDetail?>,
) {
    // The request runs in the caller's scope, so cancelling that scope stops the fetch before it
    // writes results.
    scope.launch {
        // Loading is raised and the error cleared before the request, so the screen shows the
        // spinner instead of a stale error while no detail exists.
        loading.value = true
        error.value = null
        // The repository result is unpacked with fold. A failure without a message falls back to
        // the generic load-failed text.
        authRepo.getImportQuotaDetail().fold(
            onSuccess = { detail.value = it },
            onFailure = { error.value = it.message ?: "加载失败" },
        )
        // Loading is reset after either outcome, so the screen leaves the spinner whether the
        // request succeeded or failed.
        loading.value = false
    }
}
