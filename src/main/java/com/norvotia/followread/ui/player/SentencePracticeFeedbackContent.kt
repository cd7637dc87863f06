/*
 * Renders the AI feedback card for a sentence-practice item as a Compose panel. The panel owns no
 * state of its own: every value it shows or edits lives in MutableState holders that the caller
 * supplies, so reading `.value` here ties recomposition to whoever writes them. Before feedback
 * arrives, the card shows either an analysis-in-progress indicator or an idle hint, depending on
 * `isSubmitting`. After feedback arrives, it shows a level badge, the comment, an optional
 * corrected sentence, the follow-up Q&A history, a text field with a record button, and a submit
 * button. Recording and submitting are delegated to QaRecordToggleAction and QaSubmitAction, which
 * receive the same holders, so their writes come back here as re-rendered UI.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds references to state owned elsewhere, so several panels or actions built from the same
 * holders see each other's writes. The recorder, its file path and the auto-stop job are passed
 * through untouched to the record action and are never read in this class.
 */
internal class SentencePracticeFeedbackContent(
    private val hasSubmittedFeedback: MutableState<Boolean>,
    private val feedbackLevel: MutableState<String?>,
    private val correctedSentence: MutableState<String>,
    private val feedbackComment: MutableState<String>,
    private val qaHistory: MutableState<List<Pair<String, String?>>>,
    private val isSubmitting: MutableState<Boolean>,
    private val qaSubmitMessage: MutableState<String?>,
    private val qaInput: MutableState<String>,
    private val isQaTranscribing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val materialPublicId: String,
    private val isQaRecording: MutableState<Boolean>,
    private val qaRecordingFilePath: MutableState<String?>,
    private val qaRecordAutoStopJob: MutableState<Job?>,
    private val qaRecorder: MutableState<MediaRecorder?>,
    private val pattern: CoreAnalysisResponse.Pattern,
    private val submitMessage: MutableState<String?>,
    private val pendingQaRecordingAfterPermission: MutableState<Boolean>,
    private val isPaidMember: () -> Boolean,
    private val practiceStore: SentencePracticeStore,
    private val qaCount: MutableState<Int>,
    private val recognizedText: MutableState<String>,
    private val feedbackBadge: MutableState<String>,
) {
    /**
     * Exposed as a ColumnScope extension lambda so the caller can drop it into its own column. The
     * body reads `hasSubmittedFeedback` in two places: once for the plain header and once for the
     * main branch.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The standalone icon header appears only while no feedback exists. After
                // submission, the label moves into the badge row below instead.
                if (!hasSubmittedFeedback.value) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Campaign,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(text = "AI 点评", style = MaterialTheme.typography.titleMedium)
                    }
                }
                // This branch and its `else` further down are mutually exclusive views of the same
                // card, selected purely by `hasSubmittedFeedback`.
                if (hasSubmittedFeedback.value) {
                    val inkOnCard = MaterialTheme.colorScheme.onPrimaryContainer
                    // The colour is derived from the on-container colour at 68% alpha, so body
                    // text reads softer than the labels drawn with `inkOnCard`.
                    val bodyOnCard = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.68f)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(text = "AI 点评", style = MaterialTheme.typography.labelLarge, color = inkOnCard)
                        Spacer(modifier = Modifier.weight(1f))
                        // The level is lowercased before matching, so "Good" and "GOOD" both map
                        // to the top label. Null, or any value other than good or retry, falls
                        // through to the middle label. For example, "Retry" becomes "再试试", while
                        // "ok" becomes "还不错".
                        val badgeLabel = when (feedbackLevel.value?.lowercase()) {
                            "good" -> "很好"
                            "retry" -> "再试试"
                            else -> "还不错"
                        }
                        Surface(
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                            shape = MaterialTheme.shapes.small,
                        ) {
                            LevelLabel(badgeLabel)
                        }
                    }
                    val showCorrected = feedbackLevel.value?.lowercase() != "good" && !correctedSentence.value.isBlank()
                    Text(
                        text = buildString {
                            // The comment always leads. When the suggestion is shown, it is
                            // concatenated after the comment, separated by the fixed prefix and
                            // without a line break.
                            append(feedbackComment.value)
                            if (showCorrected) {
                                append(" AI 建议可以这样说：")
                                append(correctedSentence.value)
                            }
                        },
                        color = bodyOnCard,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // `copy(alpha = 0.58f)` replaces the alpha rather than multiplying it, so this
                    // disclaimer ends up at 0.58 alpha, not 0.68 × 0.58.
                    Text(
                        text = "以上点评与由人工智能生成，可能有不准确之处，仅供辅助学习；",
                        style = MaterialTheme.typography.bodySmall,
                        color = bodyOnCard.copy(alpha = 0.58f),
                        modifier = Modifier.padding(top = 10.dp),
                        lineHeight = MaterialTheme.typography.bodySmall.lineHeight * 1.15f
                    )
                    // Each history entry pairs a question with a nullable answer. The divider and
                    // the list appear only once at least one follow-up exists.
                    if (qaHistory.value.isNotEmpty()) {
                        Divider(modifier = Modifier.padding(vertical = 8.dp))
                        // Numbering is one-based for display, so the first entry (index 0) is
                        // labelled 1.
                        qaHistory.value.forEachIndexed { index, (question, answer) ->
                            Text(
                                text = "你的追问 ${index + 1}",
                                style = MaterialTheme.typography.labelLarge,
                                color = inkOnCard,
                            )
                            Text(text = question, style = MaterialTheme.typography.bodyLarge, color = bodyOnCard)
                            Text(
                                text = "AI 回答",
                                style = MaterialTheme.typography.labelLarge,
                                color = inkOnCard,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                            // A null or blank answer is treated as still pending. This is the same
                            // test `awaitingAnswer` applies to the last entry.
                            if (!answer.isNullOrBlank()) {
                                Text(text = answer, style = MaterialTheme.typography.bodyLarge, color = bodyOnCard)
                            } else {
                                // The pending text depends on the shared `isSubmitting` flag, so
                                // every unanswered entry switches between the two messages
                                // together.
                                Text(
                                    text = if (isSubmitting.value) "AI 正在回复…" else "已提交，等待回复中（退出后也不会重复扣次）",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.65f)
                                )
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = "还有不懂的地方？可以问问 AI。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier.weight(1f)
                        )
                        // The status message shares the row with the prompt only when non-null.
                        // Both texts take weight 1f, so they split the width evenly instead of the
                        // prompt filling it.
                        qaSubmitMessage.value?.let {
                            Text(
                                text = it,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.End
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Edits go straight into `qaInput`, the same holder handed to both the
                        // record and the submit actions. No length limit is enforced at this
                        // point.
                        AppOutlinedTextField(
                            value = qaInput.value,
                            onValueChange = { v -> qaInput.value = v },
                            textStyle = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 64.dp),
                            placeholder = { Text(text = "输入你想问的问题") },
                            singleLine = false,
                            maxLines = 4,
                        )
                        // A fresh QaRecordToggleAction is built from the current holders on every
                        // click, and its result is invoked immediately. The button is disabled
                        // while transcription is running, so a second toggle cannot start then.
                        IconButton(
                            onClick = {
                                QaRecordToggleAction(
                                    scope,
                                    context,
                                    permissionLauncher,
                                    materialPublicId,
                                    isQaTranscribing,
                                    isQaRecording,
                                    qaRecordingFilePath,
                                    qaRecordAutoStopJob,
                                    qaRecorder,
                                    pattern,
                                    qaSubmitMessage,
                                    submitMessage,
                                    qaInput,
                                    pendingQaRecordingAfterPermission
                                )()
                            },
                            enabled = !isQaTranscribing.value
                        ) {
                            // The icon reads the recording and transcribing holders, so it follows
                            // state changes made by the toggle action.
                            RecordIconContent(isQaRecording, isQaTranscribing)
                        }
                    }
                    // Shows `countTextUnits` of the current input over a fixed 50. This line only
                    // displays the count and does not block typing or submission.
                    Text(
                        text = "${countTextUnits(qaInput.value)}/50",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The latest follow-up question has not been answered yet
                    val awaitingAnswer = qaHistory.value.isNotEmpty() && qaHistory.value.last().second.isNullOrBlank()
                    // At most two follow-ups are allowed: with two history entries, 2 >= 2 sets
                    // `capReached`, whether or not the second one has been answered.
                    val capReached = qaHistory.value.size >= 2
                    // Submission needs all four conditions. For example, one answered entry, not
                    // submitting, and input "why past tense?" gives true. The same state with
                    // blank input gives false, even though the label still reads "提交追问".
                    val canSubmitQa = !isSubmitting.value && !awaitingAnswer && !capReached && qaInput.value.isNotBlank()
                    // The `when` checks its cases in order, so an in-flight request wins over the
                    // other states. While submitting with two entries, the label shows the
                    // thinking text rather than the cap message.
                    val qaSubmitText = when {
                        isSubmitting.value -> "AI 思考中…"
                        awaitingAnswer -> "等待 AI 回复…"
                        capReached -> "追问次数已用完"
                        else -> "提交追问"
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // `canSubmitQa` gates the button and is also passed into QaSubmitAction.
                        // The click hands over every holder the action may update, including the
                        // feedback fields and `hasSubmittedFeedback`'s sibling values.
                        Button(
                            onClick = {
                                QaSubmitAction(
                                    canSubmitQa,
                                    scope,
                                    isPaidMember,
                                    context,
                                    qaInput,
                                    practiceStore,
                                    materialPublicId,
                                    pattern,
                                    isSubmitting,
                                    submitMessage,
                                    qaSubmitMessage,
                                    qaHistory,
                                    qaCount,
                                    recognizedText,
                                    feedbackBadge,
                                    feedbackComment,
                                    correctedSentence,
                                    feedbackLevel
                                )
                            },
                            enabled = canSubmitQa
                        ) { QaButtonLabelContent(qaSubmitText) }
                    }
                } else {
                    // Before any feedback exists, `isSubmitting` stands for the first analysis
                    // request. After feedback exists, the same flag marks a follow-up request in
                    // flight.
                    if (isSubmitting.value) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text(
                                text = "AI 正在分析你的作业",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                            Text(
                                text = "请稍等片刻，批改结果会出现在这里",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        // This idle hint shows only when nothing is submitted and nothing is in
                        // flight.
                        Text(
                            text = "提交造句后，AI 会在这里给你口语点评和一个建议句子。",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
            }
    }
}
