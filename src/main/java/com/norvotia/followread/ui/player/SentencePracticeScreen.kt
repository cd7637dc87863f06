package com.norvotia.followread.ui.player

import android.Manifest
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
private const val MAX_SENTENCE_UNITS = 50
private const val SENTENCE_PRACTICE_AI_DISCLAIMER_AFTER = "以上点评与由人工智能生成，可能有不准确之处，仅供辅助学习；"

/** 1 个汉字 1 个计数单位；英文按单词计；空白不计数。 */
private fun countTextUnits(s: String): Int {
    var count = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c.isWhitespace() -> { i++ }
            // Checked before isLetter because Han ideographs also count as letters, so without
            // this branch a run of Chinese would be counted as one word.
            isCjkChar(c) -> { count++; i++ }
            c.isLetter() -> {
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
    // Zero or a negative limit yields an empty string rather than a partial unit.
    if (maxUnits <= 0) return ""
    val sb = StringBuilder()
    var count = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            // Whitespace is copied without a limit check, so a space after the last kept unit
            // stays. Example: "He's 很 good" with maxUnits 2 gives "He's 很 ", and "good" is
            // dropped.
            c.isWhitespace() -> { sb.append(c); i++ }
            isCjkChar(c) -> {
                if (count >= maxUnits) break
                sb.append(c); count++; i++
            }
            c.isLetter() -> {
                var j = i
                while (j < s.length && (s[j].isLetter() || s[j] == '\'')) j++
                val word = s.substring(i, j)
                // A word is never split. If it would pass the limit, copying stops before it, so
                // the result always satisfies countTextUnits(result) <= maxUnits.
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
 * Covers CJK Unified Ideographs (4E00–9FFF) and Extension A (3400–4DBF). Other ideograph blocks
 * are not counted here.
 */
private fun isCjkChar(c: Char): Boolean =
    (c.code in 0x4E00..0x9FFF) || (c.code in 0x3400..0x4DBF)

/** 录音结束后调服务端做语音识别。返回 Result<segments>，每条为 Pair(text, Pair(startMs, endMs))。 */
private suspend fun transcribeOnServer(
    wavFile: File,
    materialPublicId: String,
    patternId: String,
    scene: String
): Result<List<Pair<String, Pair<Long, Long>>>> = withContext(Dispatchers.IO) {
    try {
        val audioBytes = wavFile.readBytes()
        // An empty file fails here, before any upload.
        if (audioBytes.isEmpty()) return@withContext Result.failure(IllegalStateException("音频文件为空"))
        // NO_WRAP keeps the Base64 on one line so it fits in a JSON string. The whole file is held
        // in memory twice, as bytes and as text.
        val audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        val resp = NetworkModule.apiService.asrTranscribe(
            AsrTranscribeBody(scene, materialPublicId, patternId, audioBase64, null)
        )
        val body = resp.body()
        if (resp.isSuccessful && body != null) {
            if (!body.isSuccess) {
                return@withContext Result.failure(
                    IllegalStateException(body.message?.takeIf { it.isNotBlank() } ?: "识别失败（${body.code}）")
                )
            }
            val data = body.data
            val segments = data?.segments
            // Prefers timed segments. Otherwise the plain text becomes one segment with 0/0
            // timing, and blank text gives an empty list that still counts as success.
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
        // Takes the first "message" string value up to the next double quote. Escape sequences are
        // not decoded.
        val msg = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1)?.trim() ?: ""
        Result.failure(IllegalStateException(msg.ifBlank { "请求失败（${resp.code()}）" }))
    } catch (e: Exception) {
        // Any exception, including a file read failure, is reported as the same network message.
        // The cause is kept for logs.
        Result.failure(IllegalStateException("网络异常，请检查网络后重试", e))
    }
}

@Composable
private fun ExampleSentenceRow(text: String) {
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
private fun extractApiMessageFromRaw(raw: String): String? {
    val regex = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
    val match = regex.find(raw) ?: return null
    return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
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
    val sentencePracticeStore = remember { SentencePracticeStore(context.applicationContext) }
    val studyStatsStore = remember { StudyStatsStore(context.applicationContext) }

    var homeworkTimingJob by remember { mutableStateOf<Job?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var patterns by remember { mutableStateOf<List<CoreAnalysisResponse.Pattern>>(emptyList()) }
    // Keyed on materialPublicId, so the index and submitted set reset when the material changes.
    // The other state below survives that change.
    var currentIndex by remember(materialPublicId) { mutableStateOf(0) }
    var submittedPatternIds by remember(materialPublicId) { mutableStateOf<Set<String>>(emptySet()) }

    // 每秒累计 1 秒作业时长
    fun startHomeworkTiming() {
        // Guards against a second loop. The initial call and the ON_START delivered when the
        // observer is added would otherwise both start one.
        if (homeworkTimingJob?.isActive == true) return
        homeworkTimingJob = scope.launch {
            while (isActive) {
                // One second is added before each delay, so the first second counts at once. A 2.5
                // s visit records 3.
                studyStatsStore.addHomeworkDuration(1)
                delay(1000)
            }
        }
    }

    fun stopHomeworkTiming() {
        homeworkTimingJob?.cancel()
        homeworkTimingJob = null
    }

    LaunchedEffect(materialPublicId) {
        isLoading = true
        error = null
        currentIndex = 0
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
    // getOrNull because patterns is empty until loading finishes.
    val pattern = patterns.getOrNull(currentIndex)
    var hasRecorded by remember { mutableStateOf(false) }
    var recognizedText by remember { mutableStateOf("") }
    var isEditingRecognizedText by remember { mutableStateOf(false) }
    var isTranscribing by remember { mutableStateOf(false) }
    var submitMessage by remember { mutableStateOf<String?>(null) }
    var qaSubmitMessage by remember { mutableStateOf<String?>(null) }
    var isRecording by remember { mutableStateOf(false) }
    var recordingFilePath by remember { mutableStateOf<String?>(null) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recordAutoStopJob by remember { mutableStateOf<Job?>(null) }
    var pendingStartRecordingAfterPermission by remember { mutableStateOf(false) }
    var sentenceFingerDown by remember { mutableStateOf(false) }
    var sentenceRecordingStartedByHold by remember { mutableStateOf(false) }
    var qaInput by remember { mutableStateOf("") }
    var qaHistory by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var qaCount by remember { mutableStateOf(0) }
    var isQaRecording by remember { mutableStateOf(false) }
    var qaRecordingFilePath by remember { mutableStateOf<String?>(null) }
    var qaRecorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var qaRecordAutoStopJob by remember { mutableStateOf<Job?>(null) }
    var isQaTranscribing by remember { mutableStateOf(false) }
    var pendingQaRecordingAfterPermission by remember { mutableStateOf(false) }
    var showRecordPermissionError by remember { mutableStateOf(false) }

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            pendingStartRecordingAfterPermission = false
            pendingQaRecordingAfterPermission = false
            showRecordPermissionError = true
        } else if (pendingStartRecordingAfterPermission) {
            pendingStartRecordingAfterPermission = false
            // The permission dialog interrupts the press, so by the time the result arrives the
            // finger is usually up. Recording starts after a grant only if the finger is still
            // down; otherwise the hold flag is cleared and nothing starts.
            if (!sentenceFingerDown) {
                sentenceRecordingStartedByHold = false
                return@rememberLauncherForActivityResult
            }
            scope.launch {
                try {
                    val file = File(context.cacheDir, "record_${pattern?.id}_${System.currentTimeMillis()}.wav")
                    @Suppress("DEPRECATION")
                    val rec = MediaRecorder()
                    // MediaRecorder needs this order: source, format, encoder, output file,
                    // prepare, start. Changing the order throws an IllegalStateException.
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    rec.setOutputFile(file.absolutePath)
                    rec.prepare()
                    rec.start()
                    // UI state is set only after start() succeeds, so a failed start leaves
                    // isRecording false and recorder null.
                    recordingFilePath = file.absolutePath
                    recorder = rec
                    isRecording = true
                } catch (e: Exception) {
                    submitMessage = "录音启动失败，请重试"
                }
            }
        } else if (pendingQaRecordingAfterPermission) {
            pendingQaRecordingAfterPermission = false
            scope.launch {
                try {
                    val file = File(context.cacheDir, "qa_${pattern?.id}_${System.currentTimeMillis()}.wav")
                    @Suppress("DEPRECATION")
                    val rec = MediaRecorder()
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    rec.setOutputFile(file.absolutePath)
                    rec.prepare()
                    rec.start()
                    qaRecordingFilePath = file.absolutePath
                    qaRecorder = rec
                    isQaRecording = true
                } catch (e: Exception) {
                    qaSubmitMessage = "录音启动失败，请重试"
                }
            }
        }
    }

    var hasSubmittedFeedback by remember { mutableStateOf(false) }
    var feedbackBadge by remember { mutableStateOf("很好 👍") }
    var feedbackLevel by remember { mutableStateOf<String?>(null) }
    var feedbackComment by remember { mutableStateOf("句型用得很对，时态也正确，很棒！可以多说说你平时周末还会做什么。") }
    var correctedSentence by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    /** 非 VIP 点击「提交」时的统一提示，返回 true 表示可提交 */
    fun requirePaidMemberForAiSubmit(): Boolean {
        // Returns early for paid members. Others get a centred toast, and the caller aborts the
        // submit.
        if (isPaidMember()) return true
        toastCenter(context, "该功能需要开通会员后使用")
        return false
    }

    /** 切换或重练句型时清空录音、识别文本与追问对话等状态，并停止进行中的录音 */
    fun resetForPatternSwitch() {
        hasRecorded = false
        recognizedText = ""
        isTranscribing = false
        submitMessage = null
        qaSubmitMessage = null
        qaInput = ""
        qaHistory = emptyList()
        qaCount = 0
        qaRecordAutoStopJob?.cancel()
        try {
            // The QA recorder is always stopped here, while the sentence recorder below is stopped
            // only while isRecording is true. Each stop and release has its own try because stop()
            // throws when nothing was recorded.
            qaRecorder?.stop()
        } catch (e: Exception) {
        }
        try {
            qaRecorder?.release()
        } catch (e: Exception) {
        } finally {
            qaRecorder = null
        }
        isQaRecording = false
        qaRecordingFilePath = null
        if (isRecording) {
            recordAutoStopJob?.cancel()
            try {
                recorder?.stop()
            } catch (e: Exception) {
            }
            try {
                recorder?.release()
            } catch (e: Exception) {
            } finally {
                recorder = null
            }
            isRecording = false
        }
        recordingFilePath = null
    }

    DisposableEffect(Unit) {
        startHomeworkTiming()
        // ProcessLifecycleOwner reports the whole app. ON_STOP fires when the app goes to the
        // background, not when this screen is covered by another in-app screen.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startHomeworkTiming()
                Lifecycle.Event.ON_STOP -> stopHomeworkTiming()
                else -> Unit
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // The recorders are stopped and released here because leaving the screen otherwise keeps
        // the microphone open. Temp files from an unfinished recording stay in the cache.
        onDispose {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            stopHomeworkTiming()
            recordAutoStopJob?.cancel()
            try { recorder?.stop() } catch (e: Exception) {}
            try { recorder?.release() } catch (e: Exception) {}
            qaRecordAutoStopJob?.cancel()
            try { qaRecorder?.stop() } catch (e: Exception) {}
            try { qaRecorder?.release() } catch (e: Exception) {}
        }
    }

    var ttsReady by remember { mutableStateOf(false) }
    // Created once per composition and shut down in the effect below. ttsReady becomes true only
    // on SUCCESS.
    val tts = remember {
        TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }
    DisposableEffect(Unit) {
        onDispose { tts.shutdown() }
    }

    // 切换到不同 Pattern 时，从 store 加载该条已有 AI 内容并展示
    LaunchedEffect(materialPublicId, pattern?.id) {
        // Runs after composition whenever the pattern changes. Values restored here override the
        // defaults seeded during composition.
        if (pattern == null) return@LaunchedEffect
        val record = sentencePracticeStore.getRecordOnce(materialPublicId, pattern.id)
        if (record != null) {
            recognizedText = takeMaxTextUnits(record.asrText, MAX_SENTENCE_UNITS)
            hasRecorded = record.asrText.isNotBlank()
            if (record.feedbackComment != null || record.correctedSentence != null || record.feedbackBadge != null) {
                hasSubmittedFeedback = true
                // A field missing from the stored record keeps whatever value is currently in
                // state.
                feedbackBadge = record.feedbackBadge ?: feedbackBadge
                feedbackComment = record.feedbackComment ?: feedbackComment
                correctedSentence = record.correctedSentence ?: correctedSentence
                // 旧记录没有等级时按徽标文案推断
                feedbackLevel = record.feedbackLevel ?: record.feedbackBadge?.let { badge ->
                    when {
                        // Mapping used for old records with no level: a badge containing 很好 or 👍
                        // is "good", one containing 再试 is "retry", any other badge is "ok", and no
                        // badge is "ok".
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
            // Capped at 2 to match allQaUsed, so a longer stored history still locks further
            // follow-ups.
            qaCount = qaHistory.size.coerceAtMost(2)
            qaInput = ""
        } else {
            hasSubmittedFeedback = false
            feedbackLevel = null
            qaInput = ""
            qaHistory = emptyList()
            qaCount = 0
            qaSubmitMessage = null
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(showRecordPermissionError) {
        // showSnackbar suspends until the snackbar is dismissed. The flag is then cleared so a
        // later denial can show it again.
        if (showRecordPermissionError) {
            snackbarHostState.showSnackbar("未获得录音权限，无法开始录音")
            showRecordPermissionError = false
        }
    }

    // submitMessage 出现时显示 Snackbar 后清空
    LaunchedEffect(submitMessage) {
        submitMessage?.let { msg ->
            if (msg.isNotBlank()) {
                snackbarHostState.showSnackbar(msg)
                // Cleared after showing, so the same message text set again later changes the key
                // and shows again.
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
            return@Scaffold
        }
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
        // Counts only ids present in the current pattern list, so stored ids for patterns no
        // longer returned do not raise the total.
        val submittedCount = patterns.count { submittedPatternIds.contains(it.id) }
        val submitted = submittedPatternIds.contains(pattern.id)
        // Seeds the standard expression from the example, or else the original sentence.
        // Navigation clears correctedSentence so that the next pattern is seeded again.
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
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "已完成 $submittedCount/${patterns.size}" + if (submitted) "（本句已提交）" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = patternText,
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (originalSentence.isNotBlank()) {
                        Text(
                            text = originalSentence,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (example.isNotBlank()) {
                        ExampleSentenceRow(text = example)
                    }
                    if (translationZh.isNotBlank()) {
                        Text(
                            text = translationZh,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    if (!hasSubmittedFeedback) {
                        // 录音识别结果：可切换为编辑模式手动修改
                        if (hasRecorded) {
                            if (isEditingRecognizedText) {
                                OutlinedTextField(
                                    value = recognizedText,
                                    onValueChange = { recognizedText = takeMaxTextUnits(it, MAX_SENTENCE_UNITS) },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("录音识别结果（可编辑）") },
                                    minLines = 2,
                                    maxLines = 6,
                                    textStyle = MaterialTheme.typography.bodySmall
                                )
                            } else {
                                Text(
                                    text = recognizedText,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "${countTextUnits(recognizedText)}/$MAX_SENTENCE_UNITS",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                TextButton(onClick = { isEditingRecognizedText = !isEditingRecognizedText }) {
                                    Text(if (isEditingRecognizedText) "完成" else "修改")
                                }
                            }
                        }

                        // 录音按钮：手指按住开始录音，手指抬起停止录音并自动识别为文字
                        val recordHint = when {
                            isRecording -> "松开停止录音"
                            isTranscribing -> "录音转换中，请稍候…"
                            else -> "按住录音，松开停止录音"
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = if (isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    shape = RoundedCornerShape(24.dp)
                                )
                                .pointerInput(materialPublicId, pattern.id) {
                                    detectTapGestures(
                                        onPress = {
                                            if (isTranscribing || isSubmitting) return@detectTapGestures
                                            sentenceFingerDown = true
                                            sentenceRecordingStartedByHold = true
                                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                                PackageManager.PERMISSION_GRANTED
                                            ) {
                                                pendingStartRecordingAfterPermission = true
                                                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                            } else if (!isRecording) {
                                                try {
                                                    val file = File(context.cacheDir, "record_${pattern.id}_${System.currentTimeMillis()}.wav")
                                                    @Suppress("DEPRECATION")
                                                    val rec = MediaRecorder()
                                                    rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                                                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                                    rec.setOutputFile(file.absolutePath)
                                                    rec.prepare()
                                                    rec.start()
                                                    recordingFilePath = file.absolutePath
                                                    recorder = rec
                                                    isRecording = true
                                                } catch (e: Exception) {
                                                    submitMessage = "录音启动失败，请重试"
                                                }
                                            }
                                            tryAwaitRelease()
                                            sentenceFingerDown = false
                                            if (sentenceRecordingStartedByHold) {
                                                sentenceRecordingStartedByHold = false
                                                recordAutoStopJob?.cancel()
                                                recordAutoStopJob = null
                                                // The recorder is moved to a local and the state is
                                                // cleared before stop(), so resetForPatternSwitch or
                                                // onDispose will not stop or release it a second
                                                // time.
                                                val rec = recorder
                                                recorder = null
                                                // stop() throws if no valid audio was captured, for
                                                // example after a very short press, so each call is
                                                // wrapped on its own so release() still runs.
                                                try { rec?.stop() } catch (e: Exception) {}
                                                try { rec?.release() } catch (e: Exception) {}
                                                isRecording = false
                                                val path = recordingFilePath
                                                recordingFilePath = null
                                                if (path != null) {
                                                    isTranscribing = true
                                                    scope.launch {
                                                        val tempFile = File(path)
                                                        val result = transcribeOnServer(tempFile, materialPublicId, pattern.id, "grammar")
                                                        // The cache file is deleted whether transcription
                                                        // succeeded or failed.
                                                        try { tempFile.delete() } catch (e: Exception) {}
                                                        isTranscribing = false
                                                        result.onSuccess { segments ->
                                                            val combined = segments.joinToString(" ") { it.first }.trim()
                                                            recognizedText = takeMaxTextUnits(combined, MAX_SENTENCE_UNITS)
                                                            hasRecorded = recognizedText.isNotBlank()
                                                        }.onFailure { e ->
                                                            submitMessage = e.message
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = recordHint,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }

                        Button(
                            onClick = {
                                if (!requirePaidMemberForAiSubmit()) return@Button
                                val patternKey = pattern.id
                                isSubmitting = true
                                isEditingRecognizedText = false
                                scope.launch {
                                    // Persists the current text together with the feedback values
                                    // currently in state. The badge and level then survive
                                    // reopening this pattern.
                                    sentencePracticeStore.markSubmittedAi(
                                        materialPublicId,
                                        patternKey,
                                        recognizedText,
                                        feedbackBadge = feedbackBadge,
                                        feedbackComment = feedbackComment,
                                        correctedSentence = correctedSentence,
                                        feedbackLevel = feedbackLevel
                                    )
                                    // Updated only after the store write returns, so the 已完成 count
                                    // reflects what was stored.
                                    submittedPatternIds = submittedPatternIds + patternKey
                                    hasSubmittedFeedback = true
                                    isSubmitting = false
                                }
                            },
                            enabled = hasRecorded && recognizedText.isNotBlank() && !isSubmitting && !isRecording && !isTranscribing,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(if (isSubmitting) "提交中…" else "提交")
                        }
                    }
                }
            }

            // 2. 已提交时展示本次录音内容
            if (hasSubmittedFeedback) {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "录音内容",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = recognizedText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // 3. AI 点评与追问区
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (!hasSubmittedFeedback) {
                        Text(
                            text = "提交录音后，这里会显示 AI 点评",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Text(
                            text = "AI评价：$feedbackBadge",
                            style = MaterialTheme.typography.titleSmall,
                            color = if (feedbackLevel == "retry") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                        )
                        if (feedbackComment.isNotBlank()) {
                            Text(
                                text = feedbackComment,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        // The standard expression is hidden only for "good". A null or "retry"
                        // level still shows it.
                        if (feedbackLevel != "good" && correctedSentence.isNotBlank()) {
                            Text(
                                "标准表达",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = correctedSentence,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        Text(
                            text = SENTENCE_PRACTICE_AI_DISCLAIMER_AFTER,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        Text(
                            text = "想AI多说几句",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        qaHistory.forEach { (q, a) ->
                            Text(
                                text = "【你】：$q",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Text(
                                text = "【AI】：$a",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        if (isQaTranscribing) {
                            Text(
                                text = "录音转换中，请稍候…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Two follow-up rounds per sentence. Reaching the limit disables both the
                        // input and the record button.
                        val allQaUsed = qaCount >= 2
                        OutlinedTextField(
                            value = qaInput,
                            onValueChange = {
                                qaInput = takeMaxTextUnits(it, MAX_FOLLOWUP_UNITS)
                                qaSubmitMessage = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 2,
                            maxLines = 4,
                            enabled = !isQaTranscribing && !isQaRecording && !allQaUsed,
                            placeholder = { Text(if (allQaUsed) "每句最多2轮追问" else "输入或修改您的问题") }
                        )
                        Button(
                            onClick = {
                                if (isQaRecording) {
                                    qaRecordAutoStopJob?.cancel()
                                    qaRecordAutoStopJob = null
                                    val rec = qaRecorder
                                    qaRecorder = null
                                    try { rec?.stop() } catch (e: Exception) {}
                                    try { rec?.release() } catch (e: Exception) {}
                                    isQaRecording = false
                                    val path = qaRecordingFilePath
                                    qaRecordingFilePath = null
                                    if (path == null) return@Button
                                    isQaTranscribing = true
                                    scope.launch {
                                        val tempFile = File(path)
                                        val result = transcribeOnServer(tempFile, materialPublicId, pattern.id, "lesson")
                                        try { tempFile.delete() } catch (e: Exception) {}
                                        isQaTranscribing = false
                                        result.onSuccess { segments ->
                                            val text = segments.joinToString(" ") { it.first }.trim()
                                            // Non-blank transcribed text replaces the typed
                                            // question. A blank result keeps what was typed.
                                            if (text.isNotBlank()) qaInput = takeMaxTextUnits(text, MAX_FOLLOWUP_UNITS)
                                        }.onFailure { e ->
                                            qaSubmitMessage = e.message
                                        }
                                    }
                                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    // After a grant the QA recording starts without another tap,
                                    // because it does not depend on a held finger.
                                    pendingQaRecordingAfterPermission = true
                                    recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                } else {
                                    try {
                                        val file = File(context.cacheDir, "qa_${pattern.id}_${System.currentTimeMillis()}.wav")
                                        @Suppress("DEPRECATION")
                                        val rec = MediaRecorder()
                                        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                                        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                        rec.setOutputFile(file.absolutePath)
                                        rec.prepare()
                                        rec.start()
                                        qaRecordingFilePath = file.absolutePath
                                        qaRecorder = rec
                                        isQaRecording = true
                                    } catch (e: Exception) {
                                        qaSubmitMessage = "录音启动失败，请重试"
                                    }
                                }
                            },
                            enabled = !isQaTranscribing && !allQaUsed
                        ) {
                            Text(if (isQaRecording) "停止" else "录音")
                        }
                        qaSubmitMessage?.let { msg ->
                            Text(
                                msg,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }

            // 4. 上一句、重新开始、下一句
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = {
                        if (hasPatterns) {
                            resetForPatternSwitch()
                            correctedSentence = ""
                            // Wraps from the first pattern to the last.
                            currentIndex = if (currentIndex > 0) currentIndex - 1 else patterns.lastIndex
                        }
                    },
                    enabled = hasPatterns
                ) {
                    Text("上一句")
                }
                OutlinedButton(
                    onClick = {
                        resetForPatternSwitch()
                        correctedSentence = ""
                        feedbackLevel = null
                        hasSubmittedFeedback = false
                    },
                    enabled = hasPatterns
                ) {
                    Text("重新开始")
                }
                OutlinedButton(
                    onClick = {
                        if (hasPatterns) {
                            resetForPatternSwitch()
                            correctedSentence = ""
                            // Wraps from the last pattern back to the first.
                            currentIndex = (currentIndex + 1) % patterns.size
                        }
                    },
                    enabled = hasPatterns
                ) {
                    Text("下一句")
                }
            }
        }
    }
}
