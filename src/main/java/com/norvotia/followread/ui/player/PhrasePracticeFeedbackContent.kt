/*
 * Draws one phrase-practice card: a header with the submitted count, the phrase and its sentences,
 * then a hold-to-record control and a submit button. Every changing value is a MutableState owned
 * by the caller and reached through property delegates, so writes here recompose the caller and
 * the caller's writes recompose this card. Pressing the record button checks the microphone
 * permission and starts recording. Releasing or cancelling the touch stops recording and asks for
 * a transcription into the shared recognized-text state. Once text exists, it can be edited and
 * submitted through PhrasePracticeSubmitAction, and hasSubmittedFeedback then hides the prompt,
 * the recorder and the submit row.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.view.MotionEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PhrasePracticeStore
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The opt-in is required because the record button reads raw MotionEvents through
 * pointerInteropFilter, which is an experimental Compose UI API. The function extends ColumnScope
 * so it can sit directly inside a caller's Column.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ColumnScope.PhrasePracticeFeedbackContent(
    phraseEn: String,
    originalSentence: String,
    exampleSentence: String,
    phraseZh: String,
    currentPhraseSubmitted: Boolean,
    submittedCount: Int,
    phrasesState: MutableState<List<CoreAnalysisResponse.Phrase>>,
    hasSubmittedFeedbackState: MutableState<Boolean>,
    hasRecordedState: MutableState<Boolean>,
    isEditingRecognizedTextState: MutableState<Boolean>,
    recognizedTextState: MutableState<String>,
    isSubmittingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isTranscribingState: MutableState<Boolean>,
    fingerDownState: MutableState<Boolean>,
    recordFabMinWidth: Dp,
    recordFabHeight: Dp,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showRecordPermissionErrorState: MutableState<Boolean>,
    pendingStartRecordingAfterPermissionState: MutableState<Boolean>,
    recordingStartedByHoldState: MutableState<Boolean>,
    materialPublicId: String,
    scope: CoroutineScope,
    recordingFilePathState: MutableState<String?>,
    recorderState: MutableState<MediaRecorder?>,
    submitMessageState: MutableState<String?>,
    recordAutoStopJobState: MutableState<Job?>,
    currentPhraseId: String,
    isPaidMember: () -> Boolean,
    phrase: CoreAnalysisResponse.Phrase,
    practiceStore: PhrasePracticeStore,
    feedbackLevelState: MutableState<String?>,
    feedbackCommentState: MutableState<String>,
    correctedPhraseState: MutableState<String>,
    submittedPhraseIdsState: MutableState<Set<String>>,
) {
    // Delegates declared with val are only read here: isRecording and isTranscribing change only
    // through the helpers that receive their MutableState holders. Delegates declared with var
    // write straight back into the caller's state.
    val phrases by phrasesState
    var hasSubmittedFeedback by hasSubmittedFeedbackState
    var hasRecorded by hasRecordedState
    var isEditingRecognizedText by isEditingRecognizedTextState
    var recognizedText by recognizedTextState
    var isSubmitting by isSubmittingState
    val isRecording by isRecordingState
    val isTranscribing by isTranscribingState
    var fingerDown by fingerDownState
    var showRecordPermissionError by showRecordPermissionErrorState
    var pendingStartRecordingAfterPermission by pendingStartRecordingAfterPermissionState
    var recordingStartedByHold by recordingStartedByHoldState
    var submitMessage by submitMessageState
    var feedbackLevel by feedbackLevelState
    var feedbackComment by feedbackCommentState
    var correctedPhrase by correctedPhraseState
    var submittedPhraseIds by submittedPhraseIdsState
    // Children are stacked with a fixed 12dp gap, so conditional blocks that are skipped leave no
    // empty space behind.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header label reads "短语", the word for phrase.
            Text(
                text = "短语",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // The badge follows the caller's currentPhraseSubmitted flag, not
            // hasSubmittedFeedback, so it can show while this card's own feedback state is still
            // unset.
            if (currentPhraseSubmitted) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    Text(
                        text = "已回显",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The weighted spacer takes all free width and pushes the counter to the right edge.
            // For example, submittedCount 3 with 10 phrases renders "已提交 3/10 题".
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "已提交 $submittedCount/${phrases.size} 题",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The English phrase is always shown, even when blank.
        Text(
            text = phraseEn,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The original-sentence label and its text are skipped together when the sentence is empty
        // or whitespace only.
        if (originalSentence.isNotBlank()) {
            Text(
                text = "原文句子",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = originalSentence,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The example label is drawn unconditionally, while the example sentence under it is drawn
        // only when it is not blank.
        Text(
            text = "示例：",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        if (exampleSentence.isNotBlank()) {
            Text(
                text = exampleSentence,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // The translation block is skipped when phraseZh is blank, in the same way as the original
        // sentence.
        if (phraseZh.isNotBlank()) {
            Text(
                text = "短语翻译",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = phraseZh,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Divider(modifier = Modifier.padding(vertical = 4.dp))
        // The instruction asks the learner to make a sentence with the phrase, and it stays
        // visible until feedback has been submitted.
        if (!hasSubmittedFeedback) {
            Text(
                text = "请用这个短语，造一个句子。",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        // The recognized-text section needs at least one finished recording and disappears after
        // submission.
        if (hasRecorded && !hasSubmittedFeedback) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "你说的是：",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.weight(1f))
                // The button toggles between editing and viewing, and its label switches between
                // "完成" and "纠正文本". Edits are written straight into recognizedTextState, the same
                // holder the submit action receives.
                TextButton(
                    onClick = {
                        isEditingRecognizedText = !isEditingRecognizedText
                    },
                ) {
                    Text(if (isEditingRecognizedText) "完成" else "纠正文本")
                }
            }
            // The editor grows to at most 4 lines with an 80dp minimum height. Leaving edit mode
            // keeps the typed text, because no separate copy exists.
            if (isEditingRecognizedText) {
                AppOutlinedTextField(
                    value = recognizedText,
                    onValueChange = { recognizedText = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("纠正文本") },
                    singleLine = false,
                    maxLines = 4,
                )
            } else {
                Text(
                    text = recognizedText,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The hint suggests correcting the text or recording again, and a new recording goes
            // through the same recognizedTextState.
            Text(
                text = "如果和你说的不太一样，可以点上面的「纠正文本」手动修改，或再录一次。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The recorder is hidden both after submission and while a submission is running, so no
        // new recording can change the text being sent.
        if (!hasSubmittedFeedback && !isSubmitting) {
            // Recording keeps the button enabled so that releasing it can stop the recording. It
            // is disabled only while transcribing without recording. Example: isRecording false
            // and isTranscribing true give false, which selects the surfaceVariant colours and 0dp
            // elevation.
            val recordEnabled = isRecording || !isTranscribing
            // fingerDown turns on the active look as soon as the finger lands, before the
            // permission check or the start of recording.
            val showRecordingActiveStyle = isRecording || fingerDown
            // Elevation follows the same priority in each state: 10dp when active, 6dp when
            // enabled, otherwise 0dp. The pressed elevation never falls below 6dp.
            val recordingElevation =
                FloatingActionButtonDefaults.elevation(
                    defaultElevation = if (showRecordingActiveStyle) 10.dp else if (recordEnabled) 6.dp else 0.dp,
                    pressedElevation = if (showRecordingActiveStyle) 10.dp else 6.dp,
                    focusedElevation = if (showRecordingActiveStyle) 10.dp else if (recordEnabled) 6.dp else 0.dp,
                    hoveredElevation = if (showRecordingActiveStyle) 10.dp else if (recordEnabled) 6.dp else 0.dp,
                )
            // Both colour choices use the priority of the elevation: the error colour when active,
            // the primary colour when enabled, and surfaceVariant otherwise.
            val recordingContainerColor =
                when {
                    showRecordingActiveStyle -> MaterialTheme.colorScheme.error
                    recordEnabled -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
            val recordingContentColor =
                when {
                    showRecordingActiveStyle -> MaterialTheme.colorScheme.onError
                    recordEnabled -> MaterialTheme.colorScheme.onPrimary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // onClick is empty because the touch filter below returns true for every event and
                // handles press and release itself.
                ExtendedFloatingActionButton(
                    onClick = {},
                    modifier =
                        Modifier
                            .widthIn(min = recordFabMinWidth)
                            .height(recordFabHeight)
                            .graphicsLayer {
                                // Scaling to 1.1 in the graphics layer enlarges the button only
                                // when drawn, so surrounding layout does not shift while the user
                                // holds it.
                                scaleX = if (showRecordingActiveStyle) 1.1f else 1f
                                scaleY = if (showRecordingActiveStyle) 1.1f else 1f
                            }
                            // Press and hold to record, release to stop.
                            .pointerInteropFilter { event ->
                                when (event.actionMasked) {
                                    // A press starts the hold gesture.
                                    MotionEvent.ACTION_DOWN -> {
                                        // A disabled or already-submitted card consumes the press
                                        // without setting fingerDown, so no active style appears.
                                        if (!recordEnabled || hasSubmittedFeedback) {
                                            return@pointerInteropFilter true
                                        }
                                        fingerDown = true
                                        // Without RECORD_AUDIO, the press stores a pending-start
                                        // flag, clears the error flag and opens the system
                                        // permission dialog instead of recording. The launcher and
                                        // its result handling belong to the caller.
                                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                            PackageManager.PERMISSION_GRANTED
                                        ) {
                                            showRecordPermissionError = false
                                            pendingStartRecordingAfterPermission = true
                                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                            return@pointerInteropFilter true
                                        }
                                        // The isRecording guard keeps a second press during an
                                        // ongoing recording from starting another recorder.
                                        // recordingStartedByHold is set before the call, and its
                                        // holder is passed along too.
                                        if (!isRecording) {
                                            pendingStartRecordingAfterPermission = false
                                            recordingStartedByHold = true
                                            startRecordingNow(
                                                context = context,
                                                materialPublicId = materialPublicId,
                                                scope = scope,
                                                isRecording = isRecordingState,
                                                isTranscribing = isTranscribingState,
                                                recordingFilePath = recordingFilePathState,
                                                recorder = recorderState,
                                                submitMessage = submitMessageState,
                                                recordAutoStopJob = recordAutoStopJobState,
                                                currentPhraseId = currentPhraseId,
                                                recordingStartedByHold = recordingStartedByHoldState,
                                                recognizedText = recognizedTextState,
                                                hasRecorded = hasRecordedState,
                                            )
                                        }
                                        // Returning true claims the gesture, so the following UP
                                        // or CANCEL events reach this filter.
                                        true
                                    }
                                    // A release during transcription or after submission is
                                    // swallowed, and in that case fingerDown is left as it was.
                                    MotionEvent.ACTION_UP -> {
                                        if (isTranscribing || hasSubmittedFeedback) return@pointerInteropFilter true
                                        fingerDown = false
                                        // The stop runs when isRecording is set or when this hold
                                        // started the recording, so a release that comes before
                                        // isRecording turns true still goes through
                                        // stopRecordingAndTranscribe.
                                        if (isRecording || recordingStartedByHold) {
                                            stopRecordingAndTranscribe(
                                                scope = scope,
                                                recordingFilePath = recordingFilePathState,
                                                recordAutoStopJob = recordAutoStopJobState,
                                                recorder = recorderState,
                                                isRecording = isRecordingState,
                                                recordingStartedByHold = recordingStartedByHoldState,
                                                context = context,
                                                materialPublicId = materialPublicId,
                                                currentPhraseId = currentPhraseId,
                                                isTranscribing = isTranscribingState,
                                                submitMessage = submitMessageState,
                                                recognizedText = recognizedTextState,
                                                hasRecorded = hasRecordedState,
                                            )
                                        }
                                        // The flag is cleared after the stop call, so the next
                                        // press starts from a clean state whether or not a stop
                                        // happened.
                                        recordingStartedByHold = false
                                        true
                                    }
                                    // CANCEL arrives when the system or a parent takes over the
                                    // gesture. It shares the early return with UP, but it also
                                    // drops any pending permission-triggered start.
                                    MotionEvent.ACTION_CANCEL -> {
                                        if (isTranscribing || hasSubmittedFeedback) return@pointerInteropFilter true
                                        fingerDown = false
                                        // Both flags are cleared before the stop check, and only
                                        // isRecording decides whether to stop. Unlike ACTION_UP, a
                                        // hold that started recording before isRecording turned
                                        // true is not stopped here.
                                        recordingStartedByHold = false
                                        pendingStartRecordingAfterPermission = false
                                        if (isRecording) {
                                            stopRecordingAndTranscribe(
                                                scope = scope,
                                                recordingFilePath = recordingFilePathState,
                                                recordAutoStopJob = recordAutoStopJobState,
                                                recorder = recorderState,
                                                isRecording = isRecordingState,
                                                recordingStartedByHold = recordingStartedByHoldState,
                                                context = context,
                                                materialPublicId = materialPublicId,
                                                currentPhraseId = currentPhraseId,
                                                isTranscribing = isTranscribingState,
                                                submitMessage = submitMessageState,
                                                recognizedText = recognizedTextState,
                                                hasRecorded = hasRecordedState,
                                            )
                                        }
                                        // Every other action, such as moves or extra pointers, is
                                        // consumed without effect.
                                        true
                                    }
                                    else -> true
                                }
                            },
                    containerColor = recordingContainerColor,
                    contentColor = recordingContentColor,
                    elevation = recordingElevation,
                ) {
                    // The label priority is: transcribing first, then the active hold ("release to
                    // stop"), then "hold to re-record" after an earlier take, and "hold to record"
                    // otherwise.
                    Text(
                        when {
                            isTranscribing -> "识别中…"
                            showRecordingActiveStyle -> "松手结束录音"
                            hasRecorded -> "按住重录"
                            else -> "按住录音"
                        },
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // The submit row needs a recording and non-blank text. A transcription that is empty or
        // only whitespace keeps the button hidden. The row does not check isSubmitting, so it
        // stays visible during submission.
        if (!hasSubmittedFeedback && hasRecorded && recognizedText.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // PhrasePracticeSubmitAction runs during composition, and its result becomes the
                // click handler. It receives the state holders rather than their current values.
                // The button stays disabled while a submission or a transcription is running.
                Button(
                    onClick = PhrasePracticeSubmitAction(
                        scope, isSubmittingState, isPaidMember, context, materialPublicId, phrase, phraseEn, phraseZh,
                        practiceStore, submitMessageState, recognizedTextState, feedbackLevelState, feedbackCommentState,
                        correctedPhraseState, hasSubmittedFeedbackState, submittedPhraseIdsState,
                    ),
                    enabled = !isSubmitting && !isTranscribing,
                ) {
                    // The button label reads "提交练习", meaning submit the practice.
                    Text("提交练习")
                }
            }
        }
    }
}
