/*
 * Renders the practice panel for one sentence pattern, then runs the hold-to-record, review and
 * submit workflow for a sentence the user makes with it. The top shows a header with a submitted
 * badge and a progress count, then the pattern title and the optional original sentence, example
 * and translation. The caller owns every MutableState holder. This composable reads them to choose
 * what to show and writes them from its touch, edit and click handlers. Pressing the record button
 * checks the microphone permission and then calls startSentenceRecording, and releasing it calls
 * stopSentenceVoiceRecording. Once hasRecordedState is true, the recognized text can be viewed or
 * edited and then submitted through SentencePracticeSubmitAction. After hasSubmittedFeedbackState
 * turns true, the prompt, the recognized-text block, the record button and the submit row all stop
 * rendering.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.view.MotionEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The opt-in is needed because pointerInteropFilter, used for the record button's raw touch
 * events, is an experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ColumnScope.SentencePracticeColumnContent(
    patternTitle: String,
    originalSentence: String,
    exampleSentence: String,
    patternTranslation: String,
    currentPatternSubmitted: Boolean,
    submittedCount: Int,
    patternsState: MutableState<List<CoreAnalysisResponse.Pattern>>,
    hasSubmittedFeedbackState: MutableState<Boolean>,
    hasRecordedState: MutableState<Boolean>,
    recognizedTextState: MutableState<String>,
    isEditingRecognizedTextState: MutableState<Boolean>,
    isSubmittingState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    isTranscribingState: MutableState<Boolean>,
    sentenceFingerDownState: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    materialPublicId: String,
    scope: CoroutineScope,
    showRecordPermissionErrorState: MutableState<Boolean>,
    pendingStartRecordingAfterPermissionState: MutableState<Boolean>,
    sentenceRecordingStartedByHoldState: MutableState<Boolean>,
    recordingFilePathState: MutableState<String?>,
    recorderState: MutableState<MediaRecorder?>,
    submitMessageState: MutableState<String?>,
    recordAutoStopJobState: MutableState<Job?>,
    pattern: CoreAnalysisResponse.Pattern,
    isPaidMember: () -> Boolean,
    practiceStore: SentencePracticeStore,
    feedbackLevelState: MutableState<String?>,
    feedbackBadgeState: MutableState<String>,
    feedbackCommentState: MutableState<String>,
    correctedSentenceState: MutableState<String>,
    qaInputState: MutableState<String>,
    qaHistoryState: MutableState<List<Pair<String, String?>>>,
    qaCountState: MutableState<Int>,
    submittedPatternIdsState: MutableState<Set<String>>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "句型",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            // The badge depends only on the caller's currentPatternSubmitted flag, not on any of
            // the state holders read here.
            if (currentPatternSubmitted) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                    contentColor = MaterialTheme.colorScheme.primary
                ) {
                    Text(
                        text = "已提交",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            // The numerator is the submittedCount parameter and the denominator is the size of the
            // pattern list, so 2 submitted out of 5 patterns reads as 2/5. The two come from
            // different sources, so the caller must keep them consistent.
            Text(
                text = "已提交 " + submittedCount + "/" + patternsState.value.size + " 题",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            text = patternTitle,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // isBlank also treats whitespace-only text as empty, so a sentence of spaces hides both
        // the label and the row.
        if (!originalSentence.isBlank()) {
            Text(
                text = "原文句子",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            ExampleSentenceRow(originalSentence)
        }
        // The example label is always drawn, even when exampleSentence is blank and no row follows
        // it.
        Text(
            text = "示例：",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        if (!exampleSentence.isBlank()) {
            ExampleSentenceRow(exampleSentence)
        }
        if (!patternTranslation.isBlank()) {
            Text(
                text = "句型翻译",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            ExampleSentenceRow(patternTranslation)
        }
        if (!hasSubmittedFeedbackState.value) {
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            Text(
                text = "请用这个句型，造一个句子。",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // The recognized-text block needs a finished recording and must disappear once feedback
        // exists, so both flags are checked.
        if (hasRecordedState.value && !hasSubmittedFeedbackState.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "你的造句：",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(modifier = Modifier.weight(1f))
                // The counter uses the same countTextUnits measure as the edit filter below, so it
                // reads at most 50/50 for text typed in the editor.
                Text(
                    text = countTextUnits(recognizedTextState.value).toString() + "/50",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
                // The remember call has no keys, so this lambda is built once and keeps the first
                // holder instance. It stays correct only while the caller passes the same
                // MutableState across recompositions.
                val toggleEditing: () -> Unit = remember {
                    { isEditingRecognizedTextState.value = !isEditingRecognizedTextState.value }
                }
                TextButton(onClick = toggleEditing) {
                    Text(
                        text = if (isEditingRecognizedTextState.value) "编辑中" else "纠正文本",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            if (isEditingRecognizedTextState.value) {
                // An edit that would push the count past 50 is dropped whole rather than
                // truncated, so pasting a long text leaves the field at its previous value.
                val onRecognizedTextChange: (String) -> Unit = remember {
                    { value: String ->
                        if (countTextUnits(value) <= 50) {
                            recognizedTextState.value = value
                        }
                    }
                }
                AppOutlinedTextField(
                    value = recognizedTextState.value,
                    onValueChange = onRecognizedTextChange,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("你的造句") },
                    singleLine = false,
                    maxLines = 4
                )
            } else {
                Text(
                    text = recognizedTextState.value,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            Text(
                text = "如果和你说的不太一样，可以点上面的「纠正文本」手动修改，或再录一次。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "中文按字、英文按单词计数，合计最多 50。",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The record area is removed, rather than disabled, while a submit is in flight or after
        // feedback has arrived.
        if (!hasSubmittedFeedbackState.value && !isSubmittingState.value) {
            // Recording is blocked only while a transcription is running and no recording is active.
            val recordEnabled = isRecordingState.value || !isTranscribingState.value
            // The button counts as recording as soon as the finger is down, before the permission
            // check or the recorder start. This lets the color and label react on the first frame.
            val isRecordingForSubmit = isRecordingState.value || sentenceFingerDownState.value
            // Color priority is recording first, then enabled, then disabled. The following
            // content color follows the same order so the text always contrasts with the
            // container.
            val submitColor = if (isRecordingForSubmit) {
                MaterialTheme.colorScheme.error
            } else if (recordEnabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
            val submitContentColor = if (isRecordingForSubmit) {
                MaterialTheme.colorScheme.onError
            } else if (recordEnabled) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The lambda is keyed on isRecordingForSubmit, so a new layer block with the right
                // scale is built each time the flag flips: 1.05 while held and 1 otherwise.
                val pressedLayer: GraphicsLayerScope.() -> Unit = remember(isRecordingForSubmit) {
                    {
                        val scale = if (isRecordingForSubmit) 1.05f else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                }
                val pointerModifier = Modifier
                    .alpha(if (recordEnabled) 1.0f else 0.5f)
                    .graphicsLayer(pressedLayer)
                    .pointerInteropFilter { event ->
                        when (event.actionMasked) {
                            // A press while recording is disabled is still consumed, so it neither
                            // starts recording nor reaches the button underneath.
                            MotionEvent.ACTION_DOWN -> {
                                if (!recordEnabled) return@pointerInteropFilter true
                                sentenceFingerDownState.value = true
                                // Without the permission, the handler does not record. It clears
                                // any earlier permission error, sets the pending flag and launches
                                // the request. Nothing in this handler starts recording after a
                                // grant.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    showRecordPermissionErrorState.value = false
                                    pendingStartRecordingAfterPermissionState.value = true
                                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                } else {
                                    // This flag pairs the press with its release. On the
                                    // permission path it stays false, so lifting the finger after
                                    // the permission dialog does not call the stop function.
                                    sentenceRecordingStartedByHoldState.value = true
                                    // All recording state is passed by holder, so the start
                                    // function writes recorder, file path, job, transcription and
                                    // result state straight into the caller's state.
                                    startSentenceRecording(context, materialPublicId, scope, showRecordPermissionErrorState, submitMessageState, recordingFilePathState, recorderState, isRecordingState, recordAutoStopJobState, pattern, isTranscribingState, recognizedTextState, hasRecordedState)
                                }
                                true
                            }
                            // CANCEL is treated like UP so that a gesture taken over by a parent
                            // or by the system still clears the finger flag and stops a recording
                            // started by the hold.
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                // This is cleared before the started-by-hold check so the button's
                                // color and label drop back even when no recording was started.
                                sentenceFingerDownState.value = false
                                if (sentenceRecordingStartedByHoldState.value) {
                                    sentenceRecordingStartedByHoldState.value = false
                                    stopSentenceVoiceRecording(context, materialPublicId, scope, pattern, isRecordingState, isTranscribingState, recordingFilePathState, recorderState, submitMessageState, recordAutoStopJobState, recognizedTextState, hasRecordedState)
                                }
                                // Returning true consumes every event in the stream, which is how
                                // this filter keeps receiving the rest of the gesture after
                                // ACTION_DOWN.
                                true
                            }
                            else -> true
                        }
                    }
                // Press and release are handled by the pointer filter, so the click itself does nothing.
                ExtendedFloatingActionButton(
                    onClick = {},
                    modifier = pointerModifier,
                    containerColor = submitColor,
                    contentColor = submitContentColor
                ) {
                    // The first matching branch wins, so a running transcription shows its label
                    // even when hasRecordedState is also true, and a finished recording offers a
                    // re-record label.
                    val labelText = when {
                        isTranscribingState.value -> "转语音中…"
                        isRecordingForSubmit -> "松开结束录音"
                        hasRecordedState.value -> "重新录制"
                        else -> "按住录音"
                    }
                    Text(text = labelText)
                }
            }
        }
        // This row's condition does not check isSubmittingState, so it stays visible during a
        // submit and the button shows as disabled instead of vanishing. Whitespace-only text hides
        // it.
        if (!hasSubmittedFeedbackState.value && hasRecordedState.value && !recognizedTextState.value.isBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Submitting is blocked while a transcription could still replace
                // recognizedTextState, and while an earlier submit is running.
                val submitEnabled = !isSubmittingState.value && !isTranscribingState.value
                Button(
                    onClick = {
                        SentencePracticeSubmitAction(scope, isSubmittingState, isPaidMember, context, materialPublicId, pattern, practiceStore, submitMessageState, recognizedTextState, feedbackLevelState, feedbackBadgeState, feedbackCommentState, correctedSentenceState, hasSubmittedFeedbackState, qaInputState, qaHistoryState, qaCountState, submittedPatternIdsState)()
                    },
                    enabled = submitEnabled
                ) {
                    Text("提交")
                }
            }
        }
    }
}
