package com.norvotia.followread.ui.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.theme.AppVisualTokens

/*
 * Draws a single material card with its thumbnail, title, import and failure
 * states, retry and tag controls, and upload time.
 */
@Composable
private fun HistoryItem(
    material: Material,
    importSession: MaterialImportSession.UiState,
    isImportPlaceholder: Boolean = false,
    onRetryImport: (String) -> Unit,
    onCommit: () -> Unit,
    onEditTags: () -> Unit,
    onMoreClick: () -> Unit
) {
    val brandDeep = AppVisualTokens.primary
    val cardBg = AppVisualTokens.cardBackground
    val cardBorder = AppVisualTokens.border
    val titleColor = AppVisualTokens.heading
    val bodyColor = AppVisualTokens.body
    val mutedColor = AppVisualTokens.caption
    val successDeep = AppVisualTokens.success
    val warningDeep = AppVisualTokens.warning
    val mid = material.publicId
    val importingUi =
        isImportPlaceholder || (
            !mid.isNullOrBlank() && (
                mid == importSession.activePublicId || mid == importSession.failedPublicId
            )
        )

    // The failure is local only when the session's failed id matches this card. A blank id never
    // matches, even if the session fields are also blank.
    val localFailed = !mid.isNullOrBlank() && importSession.failedPublicId == mid
    // A server-side failure counts only while this card is the active session import and the
    // server recommends a retry. Failed materials outside the session get neither banner nor
    // retry.
    val serverRetrySoft =
        !mid.isNullOrBlank() &&
            mid == importSession.activePublicId &&
            material.importStatus == "failed" &&
            material.retryRecommended == true

    // Placeholders never show the banner, so a failure on one can only appear through the progress
    // text below.
    val showInlineFailureBanner =
        !isImportPlaceholder && (serverRetrySoft || localFailed)

    // Same rule as the banner plus a non-blank id, so the retry button always has an id to pass
    // back.
    val showRetryImport =
        !mid.isNullOrBlank() &&
            !isImportPlaceholder &&
            (serverRetrySoft || localFailed)

    val detailFromMaterial =
        material.importErrorMessage?.trim()?.takeIf { it.isNotEmpty() }
    // The session's local message takes priority over the server's stored error. Blank or
    // whitespace-only text becomes null, so no empty line is drawn.
    val detailMsg =
        when {
            localFailed -> importSession.failedMessage?.trim()?.takeIf { it.isNotEmpty() }
            serverRetrySoft -> detailFromMaterial
            else -> null
        }

    // Placeholder cards are not clickable, because they have no committed material to open yet.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isImportPlaceholder) Modifier
                else Modifier.clickable { onCommit() }
            ),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = cardBg,
        border = BorderStroke(1.dp, cardBorder),
        shadowElevation = AppVisualTokens.cardShadowElevation,
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(AppVisualTokens.iconContainerRadius),
                color = brandDeep,
                tonalElevation = 0.dp
            ) {
                materialIconContent(material)
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = material.title,
                            color = titleColor,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // A card tied to the session (active or failed) skips the status badges.
                        // Its state is shown by the progress bar, progress text or failure banner
                        // instead.
                        if (!importingUi) {
                            when (material.importStatus) {
                                "importing" -> {
                                    Spacer(Modifier.width(8.dp))
                                    // A 999.dp radius rounds the ends fully, giving a pill-shaped
                                    // badge.
                                    Surface(
                                        shape = RoundedCornerShape(999.dp),
                                        color = successDeep.copy(alpha = 0.14f),
                                    ) {
                                        importingBadgeContent(successDeep)
                                    }
                                }

                                "failed" ->
                                    if (!showInlineFailureBanner &&
                                        (serverRetrySoft || localFailed)
                                    ) {
                                        Spacer(Modifier.width(8.dp))
                                        Surface(
                                            shape = RoundedCornerShape(999.dp),
                                            color = warningDeep.copy(alpha = 0.14f),
                                        ) {
                                            failedBadgeContent(warningDeep)
                                        }
                                    }
                            }
                        }
                    }
                    // The spacer keeps the title width the same as on normal cards when the menu
                    // button is hidden.
                    if (!isImportPlaceholder) {
                        IconButton(
                            onClick = onMoreClick,
                            modifier = Modifier.size(28.dp)
                        ) {
                            moreIconContent(mutedColor)
                        }
                    } else {
                        Spacer(Modifier.size(28.dp))
                    }
                }

                // The order decides which text wins. Server processing text beats client text.
                // When the banner is visible, the failure text goes in the banner, not here, so it
                // is not shown twice. The plain status text appears only for server-side imports
                // not tracked by this session.
                val topProgressMsg =
                    when {
                        importingUi && importSession.serverProcessingMessage != null ->
                            importSession.serverProcessingMessage
                        importingUi && importSession.clientMessage != null ->
                            importSession.clientMessage
                        showInlineFailureBanner -> null
                        importSession.failedPublicId == mid ->
                            importSession.failedMessage?.trim()?.takeIf { it.isNotBlank() }
                        material.importStatus == "importing" && !importingUi ->
                            "处理中…"
                        else -> null
                    }

                // This mirrors the text precedence above. Server processing shows an indeterminate
                // bar. Otherwise client progress shows a determinate bar, and a client message
                // alone shows an indeterminate bar. At most one bar is drawn.
                if (importingUi && importSession.serverProcessingMessage != null) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                } else if (importingUi && importSession.clientProgress != null &&
                    importSession.serverProcessingMessage == null
                ) {
                    Spacer(Modifier.height(6.dp))
                    // The !! relies on the null check in this branch's condition.
                    LinearProgressIndicator(
                        progress = importSession.clientProgress!!,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                } else if (importingUi && importSession.clientMessage != null &&
                    importSession.clientProgress == null &&
                    importSession.serverProcessingMessage == null
                ) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                }
                if (topProgressMsg != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = topProgressMsg,
                        color = bodyColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (showInlineFailureBanner) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = warningDeep.copy(alpha = 0.12f),
                        ) {
                            failureBannerIconContent(warningDeep)
                        }
                        // When there is no detail text, only the warning icon is shown.
                        if (!detailMsg.isNullOrBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = detailMsg,
                                color = mutedColor,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    if (showRetryImport && mid != null) {
                        // Keyed on the callback and id, so recomposition reuses the same click
                        // handler until either one changes.
                        val onRetry = remember(onRetryImport, mid) {
                            retryImportAction(onRetryImport, mid)
                        }
                        TextButton(
                            onClick = onRetry,
                            contentPadding = PaddingValues(0.dp, 0.dp),
                        ) {
                            retryButtonLabel(brandDeep)
                        }
                    }
                }

                // This gap is always added, whether or not a progress or banner block was drawn
                // above it.
                Spacer(Modifier.height(6.dp))
                if (isImportPlaceholder) {
                    Text(
                        text = "上传完成后显示时长、句数与标签",
                        color = mutedColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Null and empty tag lists both fall through to the add-tag button.
                        if (!material.tags.isNullOrEmpty()) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { onEditTags() },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Only the first tag is drawn. Any further tags are summarised by
                                // the count chip below. Tapping anywhere in this row opens tag
                                // editing.
                                val firstTag = material.tags.firstOrNull()
                                firstTag?.let { tag ->
                                    val functional = isFunctionalTag(tag)
                                    Surface(
                                        shape = RoundedCornerShape(AppVisualTokens.inlineTagRadius),
                                        color = if (functional) {
                                            // Functional and content tags use different colour
                                            // pairs. The same flag picks both the background and
                                            // the text colour, so they always stay matched.
                                            AppVisualTokens.tagFunctionalBg
                                        } else {
                                            AppVisualTokens.tagContentBg
                                        },
                                    ) {
                                        tagLabel(
                                            tag = tag,
                                            color = if (functional) {
                                                AppVisualTokens.tagFunctionalText
                                            } else {
                                                AppVisualTokens.tagContentText
                                            },
                                        )
                                    }
                                }
                                if (material.tags.size > 1) {
                                    Surface(
                                        shape = RoundedCornerShape(AppVisualTokens.inlineTagRadius),
                                        color = AppVisualTokens.tagContentBg,
                                    ) {
                                        tagCountLabel()
                                    }
                                }
                            }
                        } else {
                            TextButton(
                                onClick = onEditTags,
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(0.dp, 0.dp)
                            ) {
                                addTagLabel(brandDeep)
                            }
                        }
                        // The minimum width keeps the count and duration column from being
                        // squeezed by a long tag.
                        Column(
                            modifier = Modifier.widthIn(min = 120.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            // Minutes and seconds come from the total seconds. For example, with
                            // integer seconds, 125 gives 2 minutes 5 seconds.
                            Text(
                                text = "共 ${material.segmentCount} 句 · 约 ${material.durationSec / 60} 分 ${material.durationSec % 60} 秒",
                                color = mutedColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The upload line is left out when the timestamp is missing or
                            // formatUploadTime returns null.
                            material.createdAt?.let { isoTimestamp ->
                                formatUploadTime(isoTimestamp)?.let { uploadedAt ->
                                    Text(
                                        text = "上传于 $uploadedAt",
                                        color = mutedColor,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
