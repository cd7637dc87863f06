/*
 * Holds the state of a follow-along reading screen: it loads a material by numeric id or public
 * id, then fills one UI state flow with its cached play URL, segments and core analysis, while
 * playback settings live in a separate flow for the session. Each loadMaterial overload stores the
 * fetched material first, and doLoadMaterialCommon reads it back from the UI state, so that order
 * must hold. Navigation, recordings and proficiency toggles change the UI state at once and leave
 * persistence to coroutines whose results are ignored or only logged. One timing job adds a second
 * of read duration every second until it is stopped or the view model is cleared.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.data.sessionDefaultPlaybackSettingsFollowAlongDubbing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FollowAlongViewModel(
    private val studyRepo: StudyRepository,
    private val mediaCache: MediaCacheRepository,
    private val studyStatsStore: StudyStatsStore,
) : ViewModel() {
    private val logTag = "FollowAlongVM"
    /**
     * Null or inactive means no timer is running; startFollowAlongTiming checks this so two loops
     * never count at once.
     */
    private var followAlongTimingJob: Job? = null

    private val _uiState = MutableStateFlow(FollowAlongUiState())
    val uiState: StateFlow<FollowAlongUiState> = _uiState.asStateFlow()

    /**
     * Starts from the follow-along/dubbing defaults and is replaced whole when a load asks for a
     * reset.
     */
    private val _settings = MutableStateFlow(sessionDefaultPlaybackSettingsFollowAlongDubbing())
    val settings: StateFlow<PlaybackSettings> = _settings.asStateFlow()

    fun setSpeed(value: String) {
        _settings.value = _settings.value.copy(speed = value)
    }

    fun setLoopMode(value: String) {
        _settings.value = _settings.value.copy(loopMode = value)
    }

    fun setTextMode(value: String) {
        _settings.value = _settings.value.copy(textMode = value)
    }

    /**
     * [resetSessionPlayback]: 为 true 时把整次会话的 Follow Along / Dubbing 设置重置为默认值，
     * 循环模式取 [initialLoopMode]（为 null 时用 "article"）；为 false 时保留当前设置。
     */
    fun loadMaterial(
        materialId: Long,
        initialLoopMode: String? = null,
        resetSessionPlayback: Boolean = true,
    ) {
        viewModelScope.launch {
            if (resetSessionPlayback) {
                _settings.value = sessionDefaultPlaybackSettingsFollowAlongDubbing(
                    loopMode = initialLoopMode ?: "article",
                )
            }
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            studyRepo.getMaterial(materialId).fold(
                onSuccess = { m -> _uiState.value = _uiState.value.copy(material = m) },
                onFailure = { },
            )
            // doLoadMaterialCommon launches its own coroutine, so this one ends without waiting;
            // it works from the material stored just above.
            doLoadMaterialCommon()
        }
    }

    fun loadMaterial(
        publicId: String,
        initialLoopMode: String? = null,
        resetSessionPlayback: Boolean = true,
    ) {
        // A blank id returns before the settings reset or the loading flag, so the current screen
        // is left untouched.
        if (publicId.isBlank()) return
        viewModelScope.launch {
            if (resetSessionPlayback) {
                _settings.value = sessionDefaultPlaybackSettingsFollowAlongDubbing(
                    loopMode = initialLoopMode ?: "article",
                )
            }
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            studyRepo.getMaterial(publicId).fold(
                onSuccess = { m -> _uiState.value = _uiState.value.copy(material = m) },
                onFailure = { },
            )
            doLoadMaterialCommon()
        }
    }

    private fun doLoadMaterialCommon() {
        viewModelScope.launch {
            val m = _uiState.value.material
            // With no material there is nothing to resolve, so loading ends here with an error.
            if (m == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "素材加载失败",
                )
                return@launch
            }
            // Cleared first so an analysis from the previous material cannot stay if the fetch
            // below yields nothing.
            _uiState.value = _uiState.value.copy(coreAnalysis = null)
            val pubId = m.publicId
            // Resolved only when the material has a public id; a missing id or an unresolved URL
            // both lead to the cache-cleared error.
            val playUrl = pubId?.let { mediaCache.resolvePlayUrl(it) }?.playUrl
            if (playUrl != null) {
                _uiState.value = _uiState.value.copy(playUrl = playUrl, error = null)
            } else {
                _uiState.value = _uiState.value.copy(
                    playUrl = null,
                    error = "本地缓存数据已清除，请重新导入",
                )
            }
            // currentIndex goes back to 0 only when segments load successfully.
            studyRepo.getSegments(m.id).onSuccess { segments ->
                _uiState.value = _uiState.value.copy(segments = segments, currentIndex = 0)
            }
            if (m.publicId != null) {
                studyRepo.getCoreAnalysis(m.publicId).getOrNull()?.let { core ->
                    _uiState.value = _uiState.value.copy(coreAnalysis = core)
                }
            }
            // Loading ends even when the play URL is missing; the error set above stays visible.
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun setCurrentIndex(index: Int) {
        // lastIndex is -1 for an empty list. With 5 segments, index 9 becomes 4 and -2 becomes 0.
        val max = _uiState.value.segments.lastIndex
        if (max < 0) return
        _uiState.value = _uiState.value.copy(currentIndex = index.coerceIn(0, max))
    }

    fun previousSegment() {
        val segs = _uiState.value.segments
        if (segs.isEmpty()) return
        val loopMode = _settings.value.loopMode
        // In "favorite" mode only segments flagged isNotProficient are visited, while currentIndex
        // still points into the full list.
        val list = if (loopMode == "favorite") segs.filter { it.isNotProficient } else segs
        if (list.isEmpty()) return
        val currentSeg = segs.getOrNull(_uiState.value.currentIndex)
        val idx = if (currentSeg == null) -1 else list.indexOfFirst { it.id == currentSeg.id }
        // Wraps to the end from the first entry, or when the current segment is not in the
        // filtered list. With filtered ids [3, 7, 9] and current id 3, idx 0 gives prevIdx 2,
        // which is id 9.
        val prevIdx = if (idx > 0) idx - 1 else list.lastIndex
        val nextSegment = list[prevIdx]
        // Maps the chosen segment back to its position in the full list, because currentIndex
        // indexes that list.
        val indexInFull = segs.indexOfFirst { it.id == nextSegment.id }.coerceAtLeast(0)
        _uiState.value = _uiState.value.copy(currentIndex = indexInFull)
    }

    fun nextSegment() {
        val segs = _uiState.value.segments
        if (segs.isEmpty()) return
        val loopMode = _settings.value.loopMode
        val list = if (loopMode == "favorite") segs.filter { it.isNotProficient } else segs
        if (list.isEmpty()) return
        val currentSeg = segs.getOrNull(_uiState.value.currentIndex)
        val idx = if (currentSeg == null) -1 else list.indexOfFirst { it.id == currentSeg.id }
        // At the last entry, or when the current segment is not in the list (idx -1), this wraps
        // to 0. With filtered ids [3, 7, 9] and current id 9, the next segment is id 3.
        val nextIdx = if (idx >= 0 && idx < list.lastIndex) idx + 1 else 0
        val nextSegment = list[nextIdx]
        val indexInFull = segs.indexOfFirst { it.id == nextSegment.id }.coerceAtLeast(0)
        _uiState.value = _uiState.value.copy(currentIndex = indexInFull)
    }

    /** 闭句重录：保存该句的用户录音路径 */
    fun saveUserRecording(segmentIndex: Int, filePath: String, durationSec: Int) {
        // Keyed by segment index, so a new take for the same sentence replaces the old path.
        _uiState.value = _uiState.value.copy(userRecordings = _uiState.value.userRecordings + (segmentIndex to filePath))
        // Any saved recording also marks the material's follow-read as completed in the media
        // cache.
        viewModelScope.launch {
            val pub = _uiState.value.material?.publicId
            if (pub != null) {
                // 结果忽略，失败时静默
                mediaCache.setFollowReadCompleted(pub)
            }
        }
        // 记录句子重录次数（轻量替代：记为 1 次句子）
        if (durationSec > 0) {
            // Counts one sentence with zero seconds, and only for recordings with a positive
            // duration.
            viewModelScope.launch { studyStatsStore.addReadSentence(seconds = 0, sentenceCountDelta = 1) }
        }
    }

    fun clearUserRecording(segmentIndex: Int) {
        // Removing an index that has no recording leaves the map as it was.
        _uiState.value = _uiState.value.copy(userRecordings = _uiState.value.userRecordings - segmentIndex)
    }

    fun markFollowReadCompleted() {
        viewModelScope.launch {
            val pub = _uiState.value.material?.publicId ?: return@launch
            mediaCache.setFollowReadCompleted(pub)
            // The cache flag is written before the lesson is counted in the stats.
            studyStatsStore.markLessonReadCompleted(pub)
        }
    }

    fun startFollowAlongTiming() {
        // Calling start again while the job runs is a no-op.
        if (followAlongTimingJob?.isActive == true) return
        followAlongTimingJob = viewModelScope.launch {
            while (isActive) {
                // The second is added before the delay, so a job cancelled within its first second
                // still records one second.
                studyStatsStore.addReadDuration(1)
                delay(1_000L)
            }
        }
    }

    fun stopFollowAlongTiming() {
        followAlongTimingJob?.cancel()
        followAlongTimingJob = null
    }

    override fun onCleared() {
        // Ends the timer before the scope is torn down.
        stopFollowAlongTiming()
        super.onCleared()
    }

    /** 切换句子掌握状态：先更新本地列表，再写入存储；写入失败仅打日志。 */
    fun toggleProficient(segmentId: Long, isNotProficient: Boolean) {
        // An id that matches no segment leaves the list unchanged, but the storage write still
        // runs.
        val segments = _uiState.value.segments.map { seg ->
            if (seg.id == segmentId) seg.copy(isNotProficient = isNotProficient) else seg
        }
        _uiState.value = _uiState.value.copy(segments = segments)
        viewModelScope.launch {
            studyRepo.updateProficientLocal(segmentId, isNotProficient).fold(
                onSuccess = { },
                onFailure = { Log.w(logTag, "toggleProficientLocal failed: segmentId=$segmentId", it) },
            )
        }
    }

    /** 拉取音频波形峰值；返回 null 表示不可用。 */
    suspend fun loadWaveformPeaks(materialId: Long): WaveformPeakResult? = withContext(Dispatchers.IO) {
        studyRepo.getWaveformPeaks(materialId).getOrNull()?.let { peaks ->
            val durFromMaterial = _uiState.value.material?.durationSec?.toDouble() ?: 0.0
            val totalDur = durFromMaterial.coerceAtLeast(0.0).let { if (it > 0.0) it else peaks.size.toDouble() }
            WaveformPeakResult(durationSec = totalDur, peaks = peaks)
        }
    }

    /** 拉取音频波形峰值（按 publicId）；返回 null 表示不可用。 */
    suspend fun loadWaveformPeaks(publicId: String): WaveformPeakResult? = withContext(Dispatchers.IO) {
        studyRepo.getWaveformPeaks(publicId).getOrNull()?.let { peaks ->
            val durFromMaterial = _uiState.value.material?.durationSec?.toDouble() ?: 0.0
            // Same duration rule as the id-based overload: a missing, zero or negative material
            // duration falls back to the number of peaks.
            val totalDur = durFromMaterial.coerceAtLeast(0.0).let { if (it > 0.0) it else peaks.size.toDouble() }
            WaveformPeakResult(durationSec = totalDur, peaks = peaks)
        }
    }
}
