/*
 * Drives a hold-to-record sentence practice screen: it loads the core patterns of one material,
 * lets the learner speak a sentence for the current pattern, sends the recording to the server for
 * speech recognition, and shows stored AI feedback and follow-up Q&A for each pattern.
 * SentencePracticeScreen owns every piece of state as remembered MutableState holders. It passes
 * the holders, not their values, to the recording, submit, feedback and navigation helpers, so all
 * of them read and write one shared set. countTextUnits and takeMaxTextUnits measure and cap text
 * in mixed units: one per CJK character or English word. Leaving the screen hands both recorders
 * and the TTS engine to dispose helpers, and homework time is added each second while the timing
 * job runs.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.norvotia.followread.api.AsrTranscribeBody
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_FOLLOWUP_UNITS = 50
/**
 * Cap in text units applied when a stored recognized sentence is restored into the screen.
 */
private const val MAX_SENTENCE_UNITS = 50
private const val SENTENCE_PRACTICE_AI_DISCLAIMER_AFTER = "以上点评与由人工智能生成，可能有不准确之处，仅供辅助学习；"

/** 1 个汉字 1 个计数单位；英文按单词计；空白不计数。 */
internal fun countTextUnits(s: String): Int {
    var count = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c.isWhitespace() -> { i++ }
            isCjkChar(c) -> { count++; i++ }
            c.isLetter() -> {
                // A word is a run of letters that may contain apostrophes once it has started with
                // a letter. A leading apostrophe or a digit falls to the else branch and counts on
                // its own.
                while (i < s.length && (s[i].isLetter() || s[i] == '\'')) i++
                count++
            }
            else -> { count++; i++ }
        }
    }
    return count
}

/** 截取最多 maxUnits 个计数单位（与 countTextUnits 一致） */
internal fun takeMaxTextUnits(s: String, maxUnits: Int): String {
    // A zero or negative limit returns an empty string without scanning.
    if (maxUnits <= 0) return ""
    val sb = StringBuilder()
    var count = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            // Whitespace is copied without spending a unit and without checking the limit. The
            // result can therefore end in the spaces before the first unit that did not fit: "a b
            // c" with maxUnits 2 gives "a b ".
            c.isWhitespace() -> { sb.append(c); i++ }
            isCjkChar(c) -> {
                // count >= maxUnits is the same test as count + 1 > maxUnits in the other
                // branches. Hitting it stops the whole scan, so no later character is appended.
                if (count >= maxUnits) break
                sb.append(c); count++; i++
            }
            c.isLetter() -> {
                var j = i
                // A word is kept or dropped whole and never cut inside. With a limit of 1, "hello
                // world" gives "hello ".
                while (j < s.length && (s[j].isLetter() || s[j] == '\'')) j++
                val word = s.substring(i, j)
                if (count + 1 > maxUnits) break
                sb.append(word); count++; i = j
            }
            else -> {
                if (count + 1 > maxUnits) break
                sb.append(c); count++; i++
            }
        }
    }
    return sb.toString()
}

/**
 * True only for the CJK Unified Ideographs block and Extension A. Other characters, such as
 * full-width punctuation, take the else branch in both counters and count one each.
 */
private fun isCjkChar(c: Char): Boolean =
    (c.code in 0x4E00..0x9FFF) || (c.code in 0x3400..0x4DBF)

/** 录音结束后调服务端做语音识别。返回 Result<segments>，每条为 Pair(text, Pair(startMs, endMs))。 */
internal suspend fun transcribeOnServer(
    wavFile: File,
    materialPublicId: String,
    patternId: String?,
    scene: String
): Result<List<Pair<String, Pair<Long, Long>>>> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, so callers may invoke it from the main thread. Any Exception,
    // including one from an unreadable file, becomes Result.failure instead of being thrown.
    try {
        val audioBytes = wavFile.readBytes()
        // An empty file is rejected before any network call is made.
        if (audioBytes.isEmpty()) return@withContext Result.failure(IllegalStateException("音频文件为空"))
        // NO_WRAP keeps the Base64 payload on one line with no inserted line breaks.
        val audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        val resp = NetworkModule.apiService.asrTranscribe(
            AsrTranscribeBody(scene, materialPublicId, patternId, audioBase64, null)
        )
        val body = resp.body()
        // Only a 2xx response with a parsed body is read as data. A 2xx with a null body falls
        // through to the error branch below, and with no error body it reports the HTTP code.
        if (resp.isSuccessful && body != null) {
            // The envelope can report failure inside a 2xx response. Its message is used when not
            // blank; otherwise the envelope code goes into the text.
            if (!body.isSuccess) {
                return@withContext Result.failure(
                    IllegalStateException(body.message?.takeIf { it.isNotBlank() } ?: "识别失败（${body.code}）")
                )
            }
            val data = body.data
            val segments = data?.segments
            // Timed segments are preferred. With none, the plain text becomes a single segment
            // with 0..0 timestamps, and blank text gives an empty list, which still counts as
            // success.
            val list = if (!segments.isNullOrEmpty()) {
                segments.map { dto -> Pair(dto.text, Pair(dto.startMs, dto.endMs)) }
            } else {
                val text = data?.text?.takeIf { it.isNotBlank() } ?: ""
                if (text.isBlank()) emptyList() else listOf(Pair(text, Pair(0L, 0L)))
            }
            return@withContext Result.success(list)
        }
        // 非 2xx：尝试从错误 body 中取出后端的 message 字段
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull() ?: ""
        // Same pattern as extractApiMessageFromRaw: it takes the first "message" string value and
        // stops at the first double quote, so a message containing an escaped quote is cut there.
        val msg = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1)?.trim() ?: ""
        Result.failure(IllegalStateException(msg.ifBlank { "请求失败（${resp.code()}）" }))
    } catch (e: Exception) {
        // Exceptions from reading, encoding or the call itself all land here. The cause is kept on
        // the wrapped exception, while the text shown to the user is a fixed network hint.
        Result.failure(IllegalStateException("网络异常，请检查网络后重试", e))
    }
}

/**
 * Shows one sentence left-aligned at bodyLarge size in a full-width row.
 */
@Composable
internal fun ExampleSentenceRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/** 从后端非 200 响应的 body 中解析 message 字段，解析失败或为空时返回 null。 */
internal fun extractApiMessageFromRaw(raw: String): String? {
    // The value group [^"]+ needs at least one character, so "message":"" does not match and
    // returns null. A value made only of whitespace also returns null after trimming.
    val regex = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
    val match = regex.find(raw) ?: return null
    return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
}

/** 非 VIP 点击「提交」时的统一提示，返回 true 表示可提交 */
internal fun requirePaidMemberForAiSubmit(isPaidMember: () -> Boolean, context: Context): Boolean {
    // isPaidMember is a function, so membership is checked at the moment of the tap, not when the
    // caller was composed.
    if (isPaidMember()) return true
    toastCenter(context, "该功能需要开通会员后使用")
    return false
}

/** 切换或重练句型时清空录音、识别文本与追问对话等状态，并停止进行中的录音 */
internal fun resetForPatternSwitch(
    hasRecorded: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    isTranscribing: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaSubmitMessage: MutableState<String?>,
    qaInput: MutableState<String>,
    qaHistory: MutableState<List<Pair<String, String?>>>,
    qaCount: MutableState<Int>,
    qaRecordAutoStopJob: MutableState<Job?>,
    qaRecorder: MutableState<MediaRecorder?>,
    isQaRecording: MutableState<Boolean>,
    qaRecordingFilePath: MutableState<String?>,
    isRecording: MutableState<Boolean>,
    recordAutoStopJob: MutableState<Job?>,
    recorder: MutableState<MediaRecorder?>,
    recordingFilePath: MutableState<String?>,
) {
        // Every holder is written through .value, so the caller's Compose state updates directly
        // and recomposition shows the cleared screen.
        hasRecorded.value = false
        recognizedText.value = ""
        isTranscribing.value = false
        submitMessage.value = null
        qaSubmitMessage.value = null
        qaInput.value = ""
        qaHistory.value = emptyList()
        qaCount.value = 0
        // The follow-up recorder is torn down whether or not it is recording. Stop and release sit
        // in separate try blocks because MediaRecorder.stop throws when the recorder is not
        // recording or captured no data, and release must still run.
        qaRecordAutoStopJob.value?.cancel()
        try {
            qaRecorder.value?.stop()
        } catch (e: Exception) {
        }
        try {
            qaRecorder.value?.release()
        } catch (e: Exception) {
        } finally {
            // Nulling in finally means the holder never keeps a released recorder, even when
            // release throws.
            qaRecorder.value = null
        }
        isQaRecording.value = false
        qaRecordingFilePath.value = null
        // Unlike the follow-up recorder, the main recorder is stopped only when isRecording is
        // true. recordingFilePath is cleared in both cases.
        if (isRecording.value) {
            recordAutoStopJob.value?.cancel()
            try {
                recorder.value?.stop()
            } catch (e: Exception) {
            }
            try {
                recorder.value?.release()
            } catch (e: Exception) {
            } finally {
                recorder.value = null
            }
            isRecording.value = false
        }
        recordingFilePath.value = null
}

@Composable
fun SentencePracticeScreen(
    materialPublicId: String,
    studyRepo: StudyRepository,
    isPaidMember: () -> Boolean = { false },
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores are built once per composition and are given the application context rather than
    // the Activity.
    val sentencePracticeStore = remember { SentencePracticeStore(context.applicationContext) }
    val studyStatsStore = remember { StudyStatsStore(context.applicationContext) }

    // The Job is kept in a state holder so stopHomeworkTiming and the dispose helper can cancel
    // the same job that the local starter launched.
    val homeworkTimingJobState = remember { mutableStateOf<Job?>(null) }
    var homeworkTimingJob by homeworkTimingJobState
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val patternsState = remember { mutableStateOf<List<CoreAnalysisResponse.Pattern>>(emptyList()) }
    var patterns by patternsState
    // Keyed on materialPublicId, so switching material creates fresh index and submitted-id state.
    // The other remembered values below survive the switch.
    val currentIndexState = remember(materialPublicId) { mutableStateOf(0) }
    var currentIndex by currentIndexState
    val submittedPatternIdsState = remember(materialPublicId) { mutableStateOf<Set<String>>(emptySet()) }
    var submittedPatternIds by submittedPatternIdsState

    // 每秒累计 1 秒作业时长
    fun startHomeworkTiming() {
        // Prevents stacked counters. The initial call and every ON_START come through here, and a
        // second active job would add 2 seconds per second.
        if (homeworkTimingJob?.isActive == true) return
        homeworkTimingJob = scope.launch {
            while (isActive) {
                // The second is added before the delay, so a job cancelled 2.5 s after launch has
                // added 3 seconds (at 0, 1 and 2 s).
                studyStatsStore.addHomeworkDuration(1)
                delay(1000)
            }
        }
    }

    // Reruns whenever the material changes. The index is zeroed first, so the pattern lookup below
    // never uses an index from the previous list.
    LaunchedEffect(materialPublicId) {
        isLoading = true
        error = null
        currentIndex = 0
        // On success it restores the last practised pattern. indexOfFirst gives -1 when the stored
        // id is null or no longer in the list, and that maps to index 0. isLoading is cleared on
        // both branches.
        studyRepo.getCoreAnalysis(materialPublicId).fold(
            onSuccess = { response ->
                patterns = response.patterns
                submittedPatternIds = sentencePracticeStore.getSubmittedPatternIdsByMaterial(materialPublicId)
                val latest = sentencePracticeStore.getLatestPatternIdByMaterial(materialPublicId)
                currentIndex = response.patterns.indexOfFirst { it.id == latest }.let { if (it >= 0) it else 0 }
                isLoading = false
            },
            onFailure = { e ->
                error = e.message ?: "获取句型数据失败"
                isLoading = false
            }
        )
    }

    val hasPatterns = patterns.isNotEmpty()
    // getOrNull keeps an out-of-range index from throwing. The resulting null pattern shows the
    // empty-state message.
    val pattern = patterns.getOrNull(currentIndex)
    val hasRecordedState = remember { mutableStateOf(false) }
    var hasRecorded by hasRecordedState
    val recognizedTextState = remember { mutableStateOf("") }
    var recognizedText by recognizedTextState
    val isEditingRecognizedTextState = remember { mutableStateOf(false) }
    val isTranscribingState = remember { mutableStateOf(false) }
    val submitMessageState = remember { mutableStateOf<String?>(null) }
    var submitMessage by submitMessageState
    val qaSubmitMessageState = remember { mutableStateOf<String?>(null) }
    var qaSubmitMessage by qaSubmitMessageState
    val isRecordingState = remember { mutableStateOf(false) }
    val recordingFilePathState = remember { mutableStateOf<String?>(null) }
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordAutoStopJobState = remember { mutableStateOf<Job?>(null) }
    // Read by the permission callback to decide whether a grant should start the sentence
    // recording. The QA flag below plays the same role for follow-up recording.
    val pendingStartRecordingAfterPermissionState = remember { mutableStateOf(false) }
    var pendingStartRecordingAfterPermission by pendingStartRecordingAfterPermissionState
    // Tracks whether the finger is still on the hold-to-record control. The permission callback
    // checks it because the system dialog can outlast the press.
    val sentenceFingerDownState = remember { mutableStateOf(false) }
    val sentenceFingerDown by sentenceFingerDownState
    val sentenceRecordingStartedByHoldState = remember { mutableStateOf(false) }
    var sentenceRecordingStartedByHold by sentenceRecordingStartedByHoldState
    val qaInputState = remember { mutableStateOf("") }
    var qaInput by qaInputState
    val qaHistoryState = remember { mutableStateOf<List<Pair<String, String?>>>(emptyList()) }
    var qaHistory by qaHistoryState
    val qaCountState = remember { mutableStateOf(0) }
    var qaCount by qaCountState
    val isQaRecordingState = remember { mutableStateOf(false) }
    val qaRecordingFilePathState = remember { mutableStateOf<String?>(null) }
    val qaRecorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    val qaRecordAutoStopJobState = remember { mutableStateOf<Job?>(null) }
    val isQaTranscribingState = remember { mutableStateOf(false) }
    val pendingQaRecordingAfterPermissionState = remember { mutableStateOf(false) }
    var pendingQaRecordingAfterPermission by pendingQaRecordingAfterPermissionState
    val showRecordPermissionErrorState = remember { mutableStateOf(false) }
    var showRecordPermissionError by showRecordPermissionErrorState

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // A denial clears both pending flags, so a later grant cannot start a stale recording.
            // Raising the error flag triggers the snackbar effect below.
            pendingStartRecordingAfterPermission = false
            pendingQaRecordingAfterPermission = false
            showRecordPermissionError = true
        } else if (pendingStartRecordingAfterPermission) {
            pendingStartRecordingAfterPermission = false
            // If the finger was lifted while the permission dialog was open, nothing is recorded
            // and the hold marker is cleared.
            if (!sentenceFingerDown) {
                sentenceRecordingStartedByHold = false
                return@rememberLauncherForActivityResult
            }
            // The holders, not their values, are passed so the recording helper can update flags
            // and results that this screen reads.
            startSentenceRecording(
                context, materialPublicId, scope, showRecordPermissionErrorState, submitMessageState,
                recordingFilePathState, recorderState, isRecordingState, recordAutoStopJobState, pattern,
                isTranscribingState, recognizedTextState, hasRecordedState,
            )
        } else if (pendingQaRecordingAfterPermission) {
            pendingQaRecordingAfterPermission = false
            // Follow-up recording needs the current pattern. With none selected, the grant is used
            // up without recording.
            if (pattern != null) {
                startSentencePracticeQaRecording(
                    context, materialPublicId, scope, qaRecordingFilePathState, qaRecorderState, isQaRecordingState,
                    qaSubmitMessageState, qaRecordAutoStopJobState, pattern, isQaTranscribingState, submitMessageState,
                    qaInputState,
                )
            }
        }
    }

    val hasSubmittedFeedbackState = remember { mutableStateOf(false) }
    var hasSubmittedFeedback by hasSubmittedFeedbackState
    // These default badge and comment texts stay until a stored record replaces them. The restore
    // effect below falls back to whatever value the holder has at that moment.
    val feedbackBadgeState = remember { mutableStateOf("很好 👍") }
    var feedbackBadge by feedbackBadgeState
    val feedbackLevelState = remember { mutableStateOf<String?>(null) }
    var feedbackLevel by feedbackLevelState
    val feedbackCommentState = remember { mutableStateOf("句型用得很对，时态也正确，很棒！可以多说说你平时周末还会做什么。") }
    var feedbackComment by feedbackCommentState
    val correctedSentenceState = remember { mutableStateOf("") }
    var correctedSentence by correctedSentenceState
    val isSubmittingState = remember { mutableStateOf(false) }

    // Timing starts as soon as the screen is composed. The observer watches the whole process, so
    // ON_STOP arrives when the app goes to the background, not on in-app navigation, and ON_START
    // restarts timing through the guarded starter.
    DisposableEffect(Unit) {
        startHomeworkTiming()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startHomeworkTiming()
                Lifecycle.Event.ON_STOP -> stopHomeworkTiming(homeworkTimingJobState)
                else -> Unit
            }
        }
        // The helper call that follows is the last expression of the effect, so its result is the
        // DisposableEffectResult run when the screen leaves composition. It receives the observer,
        // the timing job, and both recorders with their auto-stop jobs.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // The recorders are released here because leaving the screen otherwise keeps the
        // microphone open. Temp files from an unfinished recording stay in the cache.
        SentencePracticeScreenDisposeEffect(
            observer, homeworkTimingJobState, recordAutoStopJobState, recorderState, qaRecordAutoStopJobState, qaRecorderState,
        )
    }

    var ttsReady by remember { mutableStateOf(false) }
    // The engine is created once per composition. ttsReady becomes true only when the init
    // callback reports SUCCESS, and stays false on any other status.
    val tts = remember {
        TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }
    DisposableEffect(Unit) {
        // The helper's result is this effect's dispose handler, and it receives the same engine
        // instance.
        SentencePracticeTtsDisposeEffect(tts)
    }

    // 切换到不同 Pattern 时，从 store 加载该条已有 AI 内容并展示
    LaunchedEffect(materialPublicId, pattern?.id) {
        // Keyed on the pattern id as well as the material, so it reruns on every navigation and
        // again once loading sets the first pattern.
        if (pattern == null) return@LaunchedEffect
        val record = sentencePracticeStore.getRecordOnce(materialPublicId, pattern.id)
        if (record != null) {
            // Restored text is capped at 50 units, while hasRecorded looks at the full stored
            // text. A stored sentence of 60 words shows only its first 50.
            recognizedText = takeMaxTextUnits(record.asrText, MAX_SENTENCE_UNITS)
            hasRecorded = record.asrText.isNotBlank()
            // Any one of the three fields marks the pattern as reviewed. A null field keeps the
            // value the state already holds, which may be the default text.
            if (record.feedbackComment != null || record.correctedSentence != null || record.feedbackBadge != null) {
                hasSubmittedFeedback = true
                feedbackBadge = record.feedbackBadge ?: feedbackBadge
                feedbackComment = record.feedbackComment ?: feedbackComment
                correctedSentence = record.correctedSentence ?: correctedSentence
                // 旧记录没有等级时按徽标文案推断
                feedbackLevel = record.feedbackLevel ?: record.feedbackBadge?.let { badge ->
                    when {
                        // Inference examples: "很好 👍" gives good, a badge containing 再试 gives
                        // retry, and any other badge gives ok. A record with neither a level nor a
                        // badge also gets ok.
                        badge.contains("很好") || badge.contains("👍") -> "good"
                        badge.contains("再试") -> "retry"
                        else -> "ok"
                    }
                } ?: "ok"
            } else {
                hasSubmittedFeedback = false
                feedbackLevel = null
            }
            qaHistory = record.qaHistory?.map { Pair(it.question, it.answer) } ?: emptyList()
            // Counts the follow-ups already used, capped at 2. A stored history of 3 exchanges
            // gives qaCount 2.
            qaCount = qaHistory.size.coerceAtMost(2)
            qaInput = ""
        } else {
            // With no stored record, only the feedback and follow-up state is cleared.
            // recognizedText and hasRecorded keep their current values.
            hasSubmittedFeedback = false
            feedbackLevel = null
            qaInput = ""
            qaHistory = emptyList()
            qaCount = 0
            qaSubmitMessage = null
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // showSnackbar suspends until the snackbar is dismissed, so the flag is lowered only
    // afterwards. A later denial then changes the key again and shows a new snackbar.
    LaunchedEffect(showRecordPermissionError) {
        if (showRecordPermissionError) {
            snackbarHostState.showSnackbar("未获得录音权限，无法开始录音")
            showRecordPermissionError = false
        }
    }

    // submitMessage 出现时显示 Snackbar 后清空
    LaunchedEffect(submitMessage) {
        // Blank messages are neither shown nor cleared. Clearing after display lets the same text
        // be posted again and still change the key.
        submitMessage?.let { msg ->
            if (msg.isNotBlank()) {
                snackbarHostState.showSnackbar(msg)
                submitMessage = null
            }
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "句型练习",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the content lambda skips the rest of the layout while data is
            // loading.
            return@Scaffold
        }
        // Past this check pattern is non-null, so the code below uses it without null checks.
        if (error != null || !hasPatterns || pattern == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    text = error ?: "当前素材暂无可练习的句型",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            return@Scaffold
        }

        val patternText = pattern.pattern
        val originalSentence = pattern.originalSentence ?: ""
        val example = pattern.example ?: ""
        val translationZh = pattern.translationZh ?: ""
        // Counts only ids that belong to the loaded patterns, so stored ids of patterns no longer
        // in the list do not raise the progress count.
        val submittedCount = patterns.count { submittedPatternIds.contains(it.id) }
        val submitted = submittedPatternIds.contains(pattern.id)
        // Seeds the corrected sentence from the example, or from the original sentence when the
        // example is null. An empty but non-null example stays empty.
        if (correctedSentence.isBlank()) {
            correctedSentence = pattern.example ?: pattern.originalSentence ?: ""
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. 句型、原句、例句、翻译，以及录音与提交
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)
                )
            ) {
                // The content helper receives the state holders, so recording, submitting and
                // marking the pattern as submitted all write back into this screen's state.
                SentencePracticeColumnContent(
                    patternText, originalSentence, example, translationZh, submitted, submittedCount, patternsState,
                    hasSubmittedFeedbackState, hasRecordedState, recognizedTextState, isEditingRecognizedTextState,
                    isSubmittingState, isRecordingState, isTranscribingState, sentenceFingerDownState, context,
                    recordPermissionLauncher, materialPublicId, scope, showRecordPermissionErrorState,
                    pendingStartRecordingAfterPermissionState, sentenceRecordingStartedByHoldState, recordingFilePathState,
                    recorderState, submitMessageState, recordAutoStopJobState, pattern, isPaidMember, sentencePracticeStore,
                    feedbackLevelState, feedbackBadgeState, feedbackCommentState, correctedSentenceState, qaInputState,
                    qaHistoryState, qaCountState, submittedPatternIdsState,
                )
            }

            // 2. 已提交时展示本次录音内容
            if (hasSubmittedFeedback) {
                // Shown only once feedback exists, and it reads the same recognized-text holder
                // that the input card edits.
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    SentenceMakingSection(recognizedTextState)
                }
            }

            // 3. AI 点评与追问区
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
                ),
                content = SentencePracticeFeedbackContent(
                    hasSubmittedFeedbackState, feedbackLevelState, correctedSentenceState, feedbackCommentState, qaHistoryState,
                    isSubmittingState, qaSubmitMessageState, qaInputState, isQaTranscribingState, scope, context,
                    recordPermissionLauncher, materialPublicId, isQaRecordingState, qaRecordingFilePathState,
                    qaRecordAutoStopJobState, qaRecorderState, pattern, submitMessageState,
                    pendingQaRecordingAfterPermissionState, isPaidMember, sentencePracticeStore, qaCountState,
                    recognizedTextState, feedbackBadgeState,
                ).content
            )

            // 4. 上一句、重新开始、下一句
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous and next receive the same holders as resetForPatternSwitch, plus the
                // index and the pattern list. Any change they make to currentIndex changes
                // pattern?.id and so reruns the restore effect above.
                OutlinedButton(
                    onClick = {
                        PatternPreviousAction(
                            hasPatterns, currentIndexState, patternsState, correctedSentenceState, hasRecordedState,
                            recognizedTextState, isTranscribingState, submitMessageState, qaSubmitMessageState, qaInputState,
                            qaHistoryState, qaCountState, qaRecordAutoStopJobState, qaRecorderState, isQaRecordingState,
                            qaRecordingFilePathState, isRecordingState, recordAutoStopJobState, recorderState,
                            recordingFilePathState,
                        )
                    },
                    enabled = hasPatterns
                ) {
                    Text("上一句")
                }
                // Reset also receives the feedback flags but no index or pattern list, so it acts
                // only on the pattern currently shown.
                OutlinedButton(
                    onClick = {
                        PatternResetAction(
                            correctedSentenceState, feedbackLevelState, hasRecordedState, recognizedTextState,
                            isTranscribingState, submitMessageState, qaSubmitMessageState, qaInputState, qaHistoryState,
                            qaCountState, qaRecordAutoStopJobState, qaRecorderState, isQaRecordingState,
                            qaRecordingFilePathState, isRecordingState, recordAutoStopJobState, recorderState,
                            recordingFilePathState, hasSubmittedFeedbackState,
                        )
                    },
                    enabled = hasPatterns
                ) {
                    Text("重新开始")
                }
                OutlinedButton(
                    onClick = {
                        PatternNextAction(
                            hasPatterns, currentIndexState, patternsState, correctedSentenceState, hasRecordedState,
                            recognizedTextState, isTranscribingState, submitMessageState, qaSubmitMessageState, qaInputState,
                            qaHistoryState, qaCountState, qaRecordAutoStopJobState, qaRecorderState, isQaRecordingState,
                            qaRecordingFilePathState, isRecordingState, recordAutoStopJobState, recorderState,
                            recordingFilePathState,
                        )
                    },
                    enabled = hasPatterns
                ) {
                    Text("下一句")
                }
            }
        }
    }
}
