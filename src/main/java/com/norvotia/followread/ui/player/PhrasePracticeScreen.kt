/*
 * Runs a phrase practice screen. It loads a material's phrases, sorts them, and resumes at the
 * phrase practised last. The learner holds a button to record, the recording is transcribed on the
 * server, and the stored AI feedback is shown. The screen creates many MutableState holders and
 * passes them to the helper functions and to the feedback composable, so they all read and write
 * the same values. A recording runs from the permission launcher through startRecordingNow, which
 * starts MediaRecorder on a cache file and arms a 30-second auto-stop job. It ends in
 * stopRecordingAndTranscribe or that auto-stop job, and both hand the file to transcribeOnce. A
 * transcription result is applied only while the recording path it started from is still current,
 * so resetting or re-recording makes any pending result stale.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.norvotia.followread.api.AsrTranscribeBody
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PhrasePracticeStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.upload.MediaProcessHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PhrasePracticeScreen(
    materialPublicId: String,
    studyRepo: StudyRepository,
    isPaidMember: () -> Boolean = { false },
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stores are built once from the application context, so they do not hold the activity
    // and survive recomposition.
    val phrasePracticeStore = remember { PhrasePracticeStore(context.applicationContext) }
    val studyStatsStore = remember { StudyStatsStore(context.applicationContext) }
    // The job is kept in a state holder because stopHomeworkTiming and HomeworkTimingDisposable
    // are given this holder, not the local delegate.
    val homeworkTimingJobState = remember { mutableStateOf<Job?>(null) }
    var homeworkTimingJob by homeworkTimingJobState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val phrasesState = remember { mutableStateOf<List<CoreAnalysisResponse.Phrase>>(emptyList()) }
    var phrases by phrasesState
    val currentIndexState = remember { mutableStateOf(0) }
    var currentIndex by currentIndexState
    // Only this state is keyed on materialPublicId, so opening another material starts with an
    // empty submitted set. Every other holder keeps its value until it is overwritten.
    val submittedPhraseIdsState = remember(materialPublicId) { mutableStateOf(setOf<String>()) }
    var submittedPhraseIds by submittedPhraseIdsState

    // The recording state is kept as explicit MutableState objects so the internal helpers below
    // can get and set the exact values this screen renders.
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    val isTranscribingState = remember { mutableStateOf(false) }
    var isTranscribing by isTranscribingState
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    var recorder by recorderState
    val recordingFilePathState = remember { mutableStateOf<String?>(null) }
    var recordingFilePath by recordingFilePathState
    val recordAutoStopJobState = remember { mutableStateOf<Job?>(null) }
    var recordAutoStopJob by recordAutoStopJobState
    val pendingStartRecordingAfterPermissionState = remember { mutableStateOf(false) }
    var pendingStartRecordingAfterPermission by pendingStartRecordingAfterPermissionState
    val showRecordPermissionErrorState = remember { mutableStateOf(false) }
    var showRecordPermissionError by showRecordPermissionErrorState
    val fingerDownForRecordState = remember { mutableStateOf(false) }
    // This is a read-only delegate here. The value is written through the state object by whatever
    // handles the finger press, and the permission callback reads it.
    val fingerDownForRecord by fingerDownForRecordState
    val recordingStartedByHoldState = remember { mutableStateOf(false) }
    var recordingStartedByHold by recordingStartedByHoldState

    val recognizedTextState = remember { mutableStateOf("") }
    var recognizedText by recognizedTextState
    val isEditingRecognizedState = remember { mutableStateOf(false) }
    var isEditingRecognized by isEditingRecognizedState
    val hasRecordedCurrentPhraseState = remember { mutableStateOf(false) }
    var hasRecordedCurrentPhrase by hasRecordedCurrentPhraseState
    val isSubmittingState = remember { mutableStateOf(false) }
    val submitMessageState = remember { mutableStateOf<String?>(null) }
    var submitMessage by submitMessageState
    val hasSubmittedFeedbackState = remember { mutableStateOf(false) }
    var hasSubmittedFeedback by hasSubmittedFeedbackState

    val feedbackLevelState = remember { mutableStateOf<String?>(null) }
    var feedbackLevel by feedbackLevelState
    val feedbackCommentState = remember { mutableStateOf("") }
    var feedbackComment by feedbackCommentState
    val correctedPhraseState = remember { mutableStateOf("") }
    var correctedPhrase by correctedPhraseState

    // 切换短语时停止录音并清空当前短语的练习状态
    val resetForPhraseSwitch = ResetPhraseAction(
        recordAutoStopJobState, recorderState, isRecordingState, isTranscribingState, recordingFilePathState,
        recognizedTextState, isEditingRecognizedState, hasRecordedCurrentPhraseState, isSubmittingState,
        submitMessageState, hasSubmittedFeedbackState, feedbackLevelState, feedbackCommentState, correctedPhraseState,
        fingerDownForRecordState, recordingStartedByHoldState,
    )

    // getOrNull turns an out-of-range index into null instead of throwing. With an empty list and
    // index 0 it gives null, and the empty-content branch is shown.
    val currentPhrase = phrases.getOrNull(currentIndex)
    val currentPhraseId = currentPhrase?.id
    val recordActionMinWidth = 220.dp
    val recordActionHeight = 56.dp
    // Requests microphone permission. When permission is granted and a start was queued, recording
    // begins only if the finger is still on the button.
    val recordPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (!granted) {
                // A denial raises the flag that the snackbar effect watches, and it drops the
                // queued start so a later grant cannot begin recording unexpectedly.
                showRecordPermissionError = true
                pendingStartRecordingAfterPermission = false
                return@rememberLauncherForActivityResult
            }
            showRecordPermissionError = false
            // A grant with nothing queued, for example from an earlier request, only clears the
            // error and does not record.
            if (!pendingStartRecordingAfterPermission) return@rememberLauncherForActivityResult
            pendingStartRecordingAfterPermission = false
            // 权限返回时手指已松开，可能只是点击，不触发录音。
            if (!fingerDownForRecord) return@rememberLauncherForActivityResult
            // Recording does not start while another one runs, while a transcription is pending,
            // or once feedback is locked for this phrase.
            if (isRecording || isTranscribing || hasSubmittedFeedback) return@rememberLauncherForActivityResult
            // 标记为按住触发的录音，松开时停止。
            recordingStartedByHold = true
            // The getters and setters are lambdas over the screen's delegates, so the recorder
            // code always sees the latest state instead of values captured when this callback was
            // built.
            startRecordingNow(
                context = context,
                materialPublicId = materialPublicId,
                scope = scope,
                isRecording = { isRecording },
                setIsRecording = { isRecording = it },
                isTranscribing = { isTranscribing },
                setIsTranscribing = { isTranscribing = it },
                setRecordingFilePath = { recordingFilePath = it },
                getRecorder = { recorder },
                setRecorder = { recorder = it },
                setRecordAutoStopJob = { recordAutoStopJob = it },
                getRecordAutoStopJob = { recordAutoStopJob },
                getRecordingFilePath = { recordingFilePath },
                phraseId = currentPhraseId,
                onMessage = { submitMessage = it },
                setRecognizedText = { recognizedText = it },
                setHasRecordedCurrentPhrase = { hasRecordedCurrentPhrase = it },
                getHasRecordedCurrentPhrase = { hasRecordedCurrentPhrase },
                setRecordingStartedByHold = { recordingStartedByHold = it }
            )
        }

    // Restarts whenever materialPublicId changes, which cancels any fetch still running for the
    // previous material.
    LaunchedEffect(materialPublicId) {
        loading = true
        error = null
        val res = studyRepo.getCoreAnalysis(materialPublicId)
        // On success the phrases are sorted and the practice state is cleared. The submitted ids
        // and the last-practised phrase id are then restored from the store. If the last id is not
        // in the new list, indexOfFirst returns -1 and the index falls back to 0. On failure
        // loading still ends, and the exception message or a default text becomes the error.
        res.fold(
            onSuccess = {
                val sortedPhrases = it.phrases.sortedWith(PhraseImportanceComparator())
                resetForPhraseSwitch()
                phrases = sortedPhrases
                submittedPhraseIds = phrasePracticeStore.getSubmittedPhraseIdsByMaterial(materialPublicId)
                val latestPhraseId = phrasePracticeStore.getLatestPhraseIdByMaterial(materialPublicId)
                val latestIndex = sortedPhrases.indexOfFirst { phrase -> phrase.id == latestPhraseId }
                currentIndex = if (latestIndex < 0) 0 else latestIndex
                loading = false
            },
            onFailure = {
                error = it.message ?: "获取短语失败"
                loading = false
            }
        )
    }

    // Derived on each recomposition. It enables the navigation buttons and chooses the
    // empty-content branch.
    val hasPhrases = phrases.isNotEmpty()

    // Keyed on Unit, so the homework timer and its lifecycle observer are set up once while the
    // screen stays in composition.
    DisposableEffect(Unit) {
        fun startHomeworkTiming() {
            // The isActive check keeps repeated ON_START events from starting a second counting
            // loop, which would double the recorded duration.
            if (homeworkTimingJob?.isActive == true) return
            // The loop adds 1 before each 1000 ms delay, so the first unit is counted as soon as
            // timing starts. It stops when the job is cancelled or the composition scope ends.
            homeworkTimingJob = scope.launch {
                while (isActive) {
                    studyStatsStore.addHomeworkDuration(1)
                    delay(1000)
                }
            }
        }
        startHomeworkTiming()
        // Watches the process lifecycle, not the activity's, so timing pauses only when the whole
        // app goes to the background and resumes when it returns.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startHomeworkTiming()
                Lifecycle.Event.ON_STOP -> stopHomeworkTiming(homeworkTimingJobState)
                else -> Unit
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        // The returned value is the effect's dispose result, and it is given the observer and the
        // job holder.
        HomeworkTimingDisposable(lifecycleObserver, homeworkTimingJobState)
    }

    // Runs after the load effect has set phrases, and again whenever navigation changes the
    // current phrase id. It restores that phrase's saved recognition and feedback.
    LaunchedEffect(materialPublicId, currentPhrase?.id) {
        val phrase = currentPhrase ?: return@LaunchedEffect
        val snapshot = phrasePracticeStore.getRecordOnce(materialPublicId, phrase.id)
        if (snapshot != null) {
            recognizedText = snapshot.asrText
            // A stored record with blank recognized text does not count as recorded.
            hasRecordedCurrentPhrase = snapshot.asrText.isNotBlank()
            feedbackLevel = snapshot.feedbackLevel
            feedbackComment = snapshot.feedbackComment.orEmpty()
            correctedPhrase = snapshot.correctedPhrase.orEmpty()
            // Feedback counts as submitted, and is locked, if any one of the three fields is
            // non-blank. A record with level "L2" and no comment or correction is therefore
            // locked.
            hasSubmittedFeedback =
                !snapshot.feedbackComment.isNullOrBlank() ||
                    !snapshot.correctedPhrase.isNullOrBlank() ||
                    !snapshot.feedbackLevel.isNullOrBlank()
            // Editing mode and any pending message always end when a phrase is restored, so
            // neither carries over from the previous phrase.
            isEditingRecognized = false
            submitMessage = null
        } else {
            // Without a stored record every field is cleared. The recorder and transcription state
            // are not touched here, because phrase switching resets them separately.
            hasRecordedCurrentPhrase = false
            recognizedText = ""
            isEditingRecognized = false
            hasSubmittedFeedback = false
            feedbackLevel = null
            feedbackComment = ""
            correctedPhrase = ""
            submitMessage = null
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed. The flag is then cleared so a later
    // denial can set it to true again and restart this effect.
    LaunchedEffect(showRecordPermissionError) {
        if (showRecordPermissionError) {
            snackbarHostState.showSnackbar("未获得录音权限，无法开始录音")
            showRecordPermissionError = false
        }
    }
    // Clearing the message after it is shown lets the same text be posted again. Otherwise the key
    // would not change and the effect would not rerun.
    LaunchedEffect(submitMessage) {
        submitMessage?.let { msg ->
            if (msg.isNotBlank()) {
                snackbarHostState.showSnackbar(msg)
                submitMessage = null
            }
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(title = "短语练习", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        when {
            // Loading is checked first, so a stale error or empty list is hidden while a reload is
            // running.
            loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // An error, an empty list and an out-of-range index all share one centered message.
            // Without an error, the fallback text is shown.
            error != null || !hasPhrases || currentPhrase == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = error ?: "当前素材暂无可练习的短语",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            else -> {
                // The local currentPhrase is a val that was checked in the branch above, so it
                // smart-casts to non-null here.
                val phrase = currentPhrase
                // meaningZh is preferred. translationZh is used only when meaningZh is null, and a
                // missing translation becomes an empty string.
                val translationText = phrase.meaningZh ?: phrase.translationZh.orEmpty()
                // Falls back from originalSentence to sentence, then to an empty string when both
                // are null.
                val sourceSentence = phrase.originalSentence ?: phrase.sentence ?: ""
                val example = phrase.example.orEmpty()
                // Counts only phrases in the current list whose id is in the submitted set. With
                // 10 phrases and 3 stored ids, one of them not in the list, the count is 2.
                val completedCount = phrases.count { submittedPhraseIds.contains(it.id) }
                val isCurrentSubmitted = submittedPhraseIds.contains(phrase.id)

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)
                        )
                    ) {
                        // Receives the shared state holders in place of copies, so the recording
                        // and submission it drives update the same states this screen renders and
                        // resets.
                        PhrasePracticeFeedbackContent(
                            phrase.phrase, sourceSentence, example, translationText, isCurrentSubmitted, completedCount,
                            phrasesState, hasSubmittedFeedbackState, hasRecordedCurrentPhraseState, isEditingRecognizedState,
                            recognizedTextState, isSubmittingState, isRecordingState, isTranscribingState,
                            fingerDownForRecordState, recordActionMinWidth, recordActionHeight, context,
                            recordPermissionLauncher, showRecordPermissionErrorState, pendingStartRecordingAfterPermissionState,
                            recordingStartedByHoldState, materialPublicId, scope, recordingFilePathState, recorderState,
                            submitMessageState, recordAutoStopJobState, phrase.id, isPaidMember, phrase, phrasePracticeStore,
                            feedbackLevelState, feedbackCommentState, correctedPhraseState, submittedPhraseIdsState,
                        )
                    }


                    // AI 反馈区域
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
                        )
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                androidx.compose.material3.Icon(
                                    imageVector = Icons.Default.Psychology,
                                    contentDescription = "AI",
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Text("AI 反馈区", modifier = Modifier.padding(start = 6.dp), fontWeight = FontWeight.SemiBold)
                            }
                            // This hint and the next one are mutually exclusive, so exactly one is
                            // shown depending on whether feedback is locked.
                            if (!hasSubmittedFeedback) {
                                Text(
                                    text = "提交 AI 帮你评估",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            if (hasSubmittedFeedback) {
                                Text(
                                    text = "已锁定本次反馈，不可重新评估，只能新录音替代。",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            when {
                                // Before submission the placeholder is always shown. After
                                // submission a level other than L1, L2 or L3, including null,
                                // shows the same placeholder.
                                !hasSubmittedFeedback -> Text(
                                    "等待提交评估...",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                                // Only L1 to L3 show a level.
                                feedbackLevel == "L1" || feedbackLevel == "L2" || feedbackLevel == "L3" -> {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Each of the three levels gets its own color. The else
                                        // branch cannot be reached here because the enclosing case
                                        // already limits the level.
                                        Text(
                                            "LEVEL: $feedbackLevel",
                                            color = when (feedbackLevel) {
                                                "L1" -> Color(0xFF2E7D32)
                                                "L2" -> Color(0xFFF9A825)
                                                "L3" -> Color(0xFFC62828)
                                                else -> MaterialTheme.colorScheme.onPrimaryContainer
                                            },
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.padding(end = 8.dp)
                                        )
                                        // The advice text changes with the level. The else branch
                                        // returns an empty string only to make the when expression
                                        // complete.
                                        Text(
                                            when (feedbackLevel) {
                                                "L1" -> "发音基本准确，继续保持！"
                                                "L2" -> "有进步空间，建议单独 shadowing 这个短语。"
                                                "L3" -> "发音差距较大，建议先听 3 次标准音频再跟读。"
                                                else -> ""
                                            },
                                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                else -> Text(
                                    "等待提交评估...",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                            }
                            Text("修正后短语", fontWeight = FontWeight.SemiBold)
                            // Falls back to the phrase itself while there is no corrected phrase,
                            // which also covers the cleared state after a reset.
                            Text(
                                text = correctedPhrase.ifBlank { phrase.phrase },
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                            // A blank comment is replaced by a fixed hint, so this line is never
                            // empty.
                            Text(
                                text = feedbackComment.ifBlank { "若 AI 建议已核对无误，可复制使用" },
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        }
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Builds the previous-phrase action from the same holders the reset uses,
                        // so changing the index can also clear recording and feedback state.
                        OutlinedButton(
                            onClick = PreviousPhraseAction(
                                hasPhrases, currentIndexState, phrasesState, recordAutoStopJobState, recorderState,
                                isRecordingState, isTranscribingState, recordingFilePathState, recognizedTextState,
                                isEditingRecognizedState, hasRecordedCurrentPhraseState, isSubmittingState, submitMessageState,
                                hasSubmittedFeedbackState, feedbackLevelState, feedbackCommentState, correctedPhraseState,
                                fingerDownForRecordState, recordingStartedByHoldState,
                            ),
                            enabled = hasPhrases
                        ) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.NavigateBefore, contentDescription = null)
                            Text("上一条")
                        }

                        // Reuses the reset action created above and invoked after loading. It
                        // clears the current phrase's practice state without changing the index.
                        OutlinedButton(
                            onClick = resetForPhraseSwitch,
                            enabled = hasPhrases
                        ) {
                            Text("重新练习")
                        }

                        // Takes the same state holders as the previous-phrase action, in the same
                        // order.
                        OutlinedButton(
                            onClick = NextPhraseAction(
                                hasPhrases, currentIndexState, phrasesState, recordAutoStopJobState, recorderState,
                                isRecordingState, isTranscribingState, recordingFilePathState, recognizedTextState,
                                isEditingRecognizedState, hasRecordedCurrentPhraseState, isSubmittingState, submitMessageState,
                                hasSubmittedFeedbackState, feedbackLevelState, feedbackCommentState, correctedPhraseState,
                                fingerDownForRecordState, recordingStartedByHoldState,
                            ),
                            enabled = hasPhrases
                        ) {
                            Text("下一条")
                            Icon(imageVector = Icons.AutoMirrored.Filled.NavigateNext, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}


/** 切换短语时停止录音并清空当前短语的练习状态 */
internal fun resetForPhraseSwitch(
    recordAutoStopJobDelegate: MutableState<Job?>,
    recorderDelegate: MutableState<MediaRecorder?>,
    isRecordingDelegate: MutableState<Boolean>,
    isTranscribingDelegate: MutableState<Boolean>,
    recordingFilePathDelegate: MutableState<String?>,
    recognizedTextDelegate: MutableState<String>,
    isEditingRecognizedTextDelegate: MutableState<Boolean>,
    hasRecordedDelegate: MutableState<Boolean>,
    isSubmittingDelegate: MutableState<Boolean>,
    submitMessageDelegate: MutableState<String?>,
    hasSubmittedFeedbackDelegate: MutableState<Boolean>,
    feedbackLevelDelegate: MutableState<String?>,
    feedbackCommentDelegate: MutableState<String>,
    correctedPhraseDelegate: MutableState<String>,
    fingerDownDelegate: MutableState<Boolean>,
    recordingStartedByHoldDelegate: MutableState<Boolean>,
) {
        // The auto-stop timer is cancelled before the recorder is released so it cannot fire on a
        // released recorder. The recorder is released without stop, and the raw file is deleted
        // from the cache.
        recordAutoStopJobDelegate.value?.cancel()
        recordAutoStopJobDelegate.value = null
        // The try block guards release because a recorder left in a bad state can throw. The
        // holder is then set to null on every path.
        try {
            recorderDelegate.value?.release()
        } catch (_: Exception) {
            // ignore release exception
        }
        recorderDelegate.value = null
        // Clearing isTranscribing here hides the spinner at once. A pending transcription will not
        // set it back, because it finds the path changed.
        isRecordingDelegate.value = false
        isTranscribingDelegate.value = false
        recordingFilePathDelegate.value?.let { runCatching { File(it).delete() } }
        // Setting the path to null is what invalidates in-flight transcriptions: they compare
        // their captured path with this value and drop their result when it differs.
        recordingFilePathDelegate.value = null
        recognizedTextDelegate.value = ""
        isEditingRecognizedTextDelegate.value = false
        hasRecordedDelegate.value = false
        isSubmittingDelegate.value = false
        submitMessageDelegate.value = null
        // Clearing the lock here is what lets the permission callback allow a new recording for
        // this phrase.
        hasSubmittedFeedbackDelegate.value = false
        feedbackLevelDelegate.value = null
        feedbackCommentDelegate.value = ""
        correctedPhraseDelegate.value = ""
        // Clearing the finger flag means a permission grant that arrives after the reset will not
        // start recording.
        fingerDownDelegate.value = false
        recordingStartedByHoldDelegate.value = false
}

/**
 * 将录音转为缓存 WAV 后调用服务端语音识别（patternId + scene），返回拼接后的识别文本。
 */
private suspend fun transcribeOnce(
    cacheDir: File,
    materialPublicId: String,
    phraseId: String?,
    rawRecordingPath: String
): String = withContext(Dispatchers.IO) {
    // The millisecond timestamp makes the name unique per call. The WAV and the raw recording are
    // deleted in finally on every path.
    val wavFile = File(cacheDir, "pp_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        // A false return is turned into an exception whose message the callers show to the user.
        val converted = MediaProcessHelper.processToWav(rawRecordingPath, wavFile.absolutePath)
        if (!converted) throw IllegalStateException("音频处理失败，请重试")
        // getOrThrow rethrows a failed Result, so server errors reach the callers' catch blocks
        // and their messages appear in the snackbar.
        val segs = transcribeOnServer(
            wavFile = wavFile,
            materialPublicId = materialPublicId,
            patternId = phraseId,
            scene = "phrase_main"
        ).getOrThrow()
        // Joins the first component of each segment with single spaces and trims only the ends.
        // Segments "hello" and "world " become "hello world".
        segs.joinToString(" ") { it.first }.trim()
    } finally {
        runCatching { wavFile.delete() }
        runCatching { File(rawRecordingPath).delete() }
    }
}


/**
 * Builds the recorder, starts it, and arms the auto-stop job. Any exception during setup rolls
 * back the file, the recorder and the flags, then reports a start failure.
 */
private fun startRecordingNow(
    context: android.content.Context,
    materialPublicId: String,
    scope: CoroutineScope,
    isRecording: () -> Boolean,
    setIsRecording: (Boolean) -> Unit,
    isTranscribing: () -> Boolean,
    setIsTranscribing: (Boolean) -> Unit,
    setRecordingFilePath: (String?) -> Unit,
    getRecorder: () -> MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setRecordAutoStopJob: (Job?) -> Unit,
    getRecordAutoStopJob: () -> Job?,
    getRecordingFilePath: () -> String?,
    phraseId: String?,
    onMessage: (String?) -> Unit,
    setRecognizedText: (String) -> Unit,
    setHasRecordedCurrentPhrase: (Boolean) -> Unit,
    getHasRecordedCurrentPhrase: () -> Boolean,
    setRecordingStartedByHold: (Boolean) -> Unit
) {
    try {
        Log.i("PhrasePracticeScreen", "startRecordingNow() called, isRecording=${isRecording()},isTranscribing=${isTranscribing()}")
        // mkdirs is needed on first use. Its result is ignored, and a missing directory shows up
        // later as a prepare failure handled by the catch.
        val baseDir = File(context.cacheDir, "phrase_practice").apply { mkdirs() }
        val rawFile = File(baseDir, "rec_${materialPublicId}_${System.currentTimeMillis()}.m4a")
        // The path is stored before the recorder is created so the catch block can delete a partly
        // written file when setup fails.
        setRecordingFilePath(rawFile.absolutePath)

        // MediaRecorder's Context constructor needs API 31 or later. Source must be set before
        // format, and format before encoder, ahead of prepare. The output is 16 kHz mono AAC at 64
        // kbps in an MPEG-4 container.
        // State receives the recorder as soon as it is built, so the catch block can release it
        // when prepare or start throws.
        MediaRecorder(context).apply {
            setRecorder(this)
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(16000)
            setAudioEncodingBitRate(64000)
            setAudioChannels(1)
            setOutputFile(rawFile.absolutePath)
            prepare()
            start()
        }
        // The recording flag is set only after start returns, so a failed start never shows as
        // recording.
        setIsRecording(true)
        onMessage(null)

        // Cancels any timer left from an earlier recording so it cannot stop this new recorder
        // before its own 30 seconds are up.
        getRecordAutoStopJob()?.cancel()
        // 录音时长上限 30 秒，到时自动停止并识别
        val autoStopJob = scope.launch {
            delay(30_000)
            // If recording already ended, the timer does nothing. stopRecordingAndTranscribe also
            // cancels this job before it stops the recorder.
            if (!isRecording()) return@launch
            setRecordingStartedByHold(false)
            onMessage("录音已达 30 秒，已自动停止")
            // The path is captured before stopping, so the later comparisons can tell whether a
            // reset or a new recording replaced it while transcription ran.
            val path = getRecordingFilePath()
            try {
                // Exceptions from stop are swallowed so that release, clearing the holder and
                // resetting the flag still happen.
                getRecorder()?.stop()
            } catch (_: Exception) {
                // ignore stop exception
            }
            try {
                getRecorder()?.release()
            } catch (_: Exception) {
                // ignore release exception
            } finally {
                setRecorder(null)
            }
            setIsRecording(false)

            // A null or blank path means there is no file to send, so transcription is skipped.
            if (path.isNullOrBlank()) return@launch

            setIsTranscribing(true)
            try {
                // transcribeOnce runs on the IO dispatcher and deletes both the raw file and the
                // WAV, whether it succeeds or fails.
                val transcript = transcribeOnce(context.cacheDir, materialPublicId, phraseId, path)
                // Drops the transcript when the path changed meanwhile. A reset sets it to null,
                // and a new recording gives it a new file name.
                if (getRecordingFilePath() != path) return@launch
                setRecognizedText(transcript)
                setHasRecordedCurrentPhrase(transcript.isNotBlank())
                // Reads the flag back through the getter, so the message appears exactly when the
                // transcript was blank.
                if (!getHasRecordedCurrentPhrase()) {
                    onMessage("没有识别到有效内容，可以再说一次")
                }
            } catch (e: Exception) {
                if (getRecordingFilePath() == path) onMessage(e.message ?: "语音识别失败，请稍后重试")
            } finally {
                // Clears the spinner only when this recording is still current. Otherwise the
                // reset or the newer recording owns that flag.
                if (getRecordingFilePath() == path) setIsTranscribing(false)
            }
        }
        setRecordAutoStopJob(autoStopJob)
    } catch (_: Exception) {
        // Rollback deletes the file whose path was stored earlier, then releases whatever recorder
        // got into the state holder before the failure.
        getRecordingFilePath()?.let { runCatching { File(it).delete() } }
        setRecordingFilePath(null)
        try {
            getRecorder()?.release()
        } catch (_: Exception) {
            // ignore release exception
        } finally {
            setRecorder(null)
        }
        setIsRecording(false)
        // Also clears the hold flag, so a finger release after a failed start does not try to stop
        // a recorder that never ran.
        setRecordingStartedByHold(false)
        onMessage("录音启动失败，请重试")
    }
}

/**
 * Stops the active recording and then transcribes it in a coroutine. It applies the same
 * stale-path rules as the auto-stop job.
 */
private fun stopRecordingAndTranscribe(
    scope: CoroutineScope,
    setIsRecording: (Boolean) -> Unit,
    setIsTranscribing: (Boolean) -> Unit,
    setRecordingStartedByHold: (Boolean) -> Unit,
    context: android.content.Context,
    materialPublicId: String,
    phraseId: String?,
    setRecognizedText: (String) -> Unit,
    setHasRecordedCurrentPhrase: (Boolean) -> Unit,
    getHasRecordedCurrentPhrase: () -> Boolean,
    setSubmitMessage: (String?) -> Unit,
    getRecordingFilePath: () -> String?,
    getRecorder: () -> MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    getRecordAutoStopJob: () -> Job?
) {
    Log.i("PhrasePracticeScreen", "stopRecordingAndTranscribe() called, recordingFilePath=${getRecordingFilePath()}")
    // Cancels the auto-stop timer first so it cannot fire during or after this stop and stop the
    // recorder a second time.
    getRecordAutoStopJob()?.cancel()
    // Captured before anything is cleared, and it identifies this recording when the transcription
    // result comes back.
    val path = getRecordingFilePath()
    try {
        // Stopping very soon after start can throw. The exception is ignored, and the path still
        // goes to transcription.
        getRecorder()?.stop()
    } catch (_: Exception) {
        // ignore stop exception
    }
    try {
        getRecorder()?.release()
    } catch (_: Exception) {
        // ignore release exception
    } finally {
        setRecorder(null)
    }
    // The recording flags are cleared right away, but the transcribing flag is set only inside the
    // coroutine.
    setIsRecording(false)
    setRecordingStartedByHold(false)
    // Without a stored path there is nothing to transcribe, so the recorder is released and
    // nothing more happens.
    if (path.isNullOrBlank()) return

    scope.launch {
        setIsTranscribing(true)
        // An old message is cleared so a new error or empty-result message shows as a fresh
        // snackbar.
        setSubmitMessage(null)
        try {
            val transcript = transcribeOnce(context.cacheDir, materialPublicId, phraseId, path)
            // The same stale check as in the auto-stop job: a reset or a newer recording makes
            // this transcript irrelevant.
            if (getRecordingFilePath() != path) return@launch
            setRecognizedText(transcript)
            setHasRecordedCurrentPhrase(transcript.isNotBlank())
            if (!getHasRecordedCurrentPhrase()) {
                setSubmitMessage("没有识别到有效内容，可以再说一次")
            }
        } catch (e: Exception) {
            // Errors are reported only for the current recording, so a failure from a replaced
            // recording stays silent.
            if (getRecordingFilePath() == path) setSubmitMessage(e.message ?: "语音识别失败，请稍后重试")
        } finally {
            if (getRecordingFilePath() == path) setIsTranscribing(false)
        }
    }
}


/**
 * Overload for callers that hold MutableState objects. Each state is wrapped in getter and setter
 * lambdas and passed to the private version. currentPhraseId is sent to the server as the pattern
 * id.
 */
internal fun startRecordingNow(
    context: android.content.Context,
    materialPublicId: String,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    isTranscribing: MutableState<Boolean>,
    recordingFilePath: MutableState<String?>,
    recorder: MutableState<MediaRecorder?>,
    submitMessage: MutableState<String?>,
    recordAutoStopJob: MutableState<Job?>,
    currentPhraseId: String?,
    recordingStartedByHold: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    hasRecorded: MutableState<Boolean>,
) = startRecordingNow(
    context = context, materialPublicId = materialPublicId, scope = scope,
    isRecording = { isRecording.value }, setIsRecording = { isRecording.value = it },
    isTranscribing = { isTranscribing.value }, setIsTranscribing = { isTranscribing.value = it },
    setRecordingFilePath = { recordingFilePath.value = it }, getRecorder = { recorder.value }, setRecorder = { recorder.value = it },
    setRecordAutoStopJob = { recordAutoStopJob.value = it }, getRecordAutoStopJob = { recordAutoStopJob.value },
    getRecordingFilePath = { recordingFilePath.value }, phraseId = currentPhraseId, onMessage = { submitMessage.value = it },
    setRecognizedText = { recognizedText.value = it }, setHasRecordedCurrentPhrase = { hasRecorded.value = it },
    getHasRecordedCurrentPhrase = { hasRecorded.value }, setRecordingStartedByHold = { recordingStartedByHold.value = it },
)

/**
 * Overload for callers that hold MutableState objects, wrapped the same way. Its parameter order
 * differs from the private version, so named arguments keep the mapping correct.
 */
internal fun stopRecordingAndTranscribe(
    scope: CoroutineScope,
    recordingFilePath: MutableState<String?>,
    recordAutoStopJob: MutableState<Job?>,
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    recordingStartedByHold: MutableState<Boolean>,
    context: android.content.Context,
    materialPublicId: String,
    currentPhraseId: String?,
    isTranscribing: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    recognizedText: MutableState<String>,
    hasRecorded: MutableState<Boolean>,
) = stopRecordingAndTranscribe(
    scope = scope, setIsRecording = { isRecording.value = it }, setIsTranscribing = { isTranscribing.value = it },
    setRecordingStartedByHold = { recordingStartedByHold.value = it }, context = context, materialPublicId = materialPublicId,
    phraseId = currentPhraseId, setRecognizedText = { recognizedText.value = it },
    setHasRecordedCurrentPhrase = { hasRecorded.value = it }, getHasRecordedCurrentPhrase = { hasRecorded.value },
    setSubmitMessage = { submitMessage.value = it }, getRecordingFilePath = { recordingFilePath.value },
    getRecorder = { recorder.value }, setRecorder = { recorder.value = it }, getRecordAutoStopJob = { recordAutoStopJob.value },
)
