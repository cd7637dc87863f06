/*
 * Holds the state of a dubbing screen: it loads a material, its play URL and its segments, tracks
 * the current segment and per-segment user recordings, and records dubbing progress and time into
 * study stats. Loading runs in two coroutines. loadMaterial puts the fetched material into
 * uiState, then doLoadMaterialCommon reads it back to resolve the cached play URL, the segments
 * and any persisted dubbing. Settings live in a separate flow that loading resets to session
 * defaults unless told otherwise. The persist, clear and progress calls all key on the loaded
 * material's publicId and do nothing until one is present.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.data.sessionDefaultPlaybackSettingsFollowAlongDubbing
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DubbingViewModel(
    private val studyRepo: StudyRepository,
    private val mediaCache: MediaCacheRepository,
    private val studyStatsStore: StudyStatsStore,
) : ViewModel() {
    private val logTag = "DubbingVM"

    private val _uiState = MutableStateFlow(DubbingUiState())
    val uiState: StateFlow<DubbingUiState> = _uiState.asStateFlow()

    /**
     * Starts at the session defaults; setSpeed and setTextMode each replace one field by copy, so
     * the other settings keep their values.
     */
    private val _settings = MutableStateFlow(sessionDefaultPlaybackSettingsFollowAlongDubbing())
    val settings: StateFlow<PlaybackSettings> = _settings.asStateFlow()

    /**
     * Holds the running per-second timer so that a second start is ignored and stop can cancel it.
     */
    private var dubbingTimingJob: Job? = null

    fun setSpeed(value: String) { _settings.value = _settings.value.copy(speed = value) }
    fun setTextMode(value: String) { _settings.value = _settings.value.copy(textMode = value) }

    /**
     * Resetting settings first means a fresh load drops speed or text-mode changes; pass false to
     * keep them. If getMaterial fails, the material in state is left as it was, and
     * doLoadMaterialCommon works with that value.
     */
    fun loadMaterial(materialId: Long, resetSessionPlayback: Boolean = true) {
        viewModelScope.launch {
            if (resetSessionPlayback) {
                _settings.value = sessionDefaultPlaybackSettingsFollowAlongDubbing()
            }
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            studyRepo.getMaterial(materialId).onSuccess { m ->
                _uiState.value = _uiState.value.copy(material = m)
            }
            doLoadMaterialCommon()
        }
    }

    fun loadMaterial(publicId: String, resetSessionPlayback: Boolean = true) {
        // A blank id returns without touching state, so isLoading is never set.
        if (publicId.isBlank()) return
        viewModelScope.launch {
            if (resetSessionPlayback) {
                _settings.value = sessionDefaultPlaybackSettingsFollowAlongDubbing()
            }
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            studyRepo.getMaterial(publicId).onSuccess { m ->
                _uiState.value = _uiState.value.copy(material = m)
            }
            doLoadMaterialCommon()
        }
    }

    private fun doLoadMaterialCommon() {
        viewModelScope.launch {
            // With no material in state, loading ends with an error message and nothing else is
            // fetched.
            val material = _uiState.value.material ?: run {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "素材加载失败")
                return@launch
            }
            // A material without a publicId gets an empty result, so playUrl becomes null and the
            // error below is set.
            val res = material.publicId?.let { mediaCache.resolvePlayUrl(it) } ?: MediaCacheRepository.ResolvePlayUrlResult(null, false, null)
            res.playUrl?.let { url ->
                _uiState.value = _uiState.value.copy(playUrl = url, error = null)
            } ?: run {
                _uiState.value = _uiState.value.copy(playUrl = null, error = "本地缓存数据已清除，请重新导入")
            }
            // New segments reset currentIndex to 0; on failure the previous segments and index
            // stay.
            studyRepo.getSegments(material.id).onSuccess { segs ->
                _uiState.value = _uiState.value.copy(segments = segs, currentIndex = 0)
            }
            val persistedPaths = material.publicId?.let { mediaCache.getPersistedDubbingPaths(it) }
            // No publicId means no persisted dubbing, which shows as a duration of 0.
            val persistedDurationMs = material.publicId?.let { mediaCache.getPersistedDubbingDurationMs(it) } ?: 0L
            // isLoading is cleared only here, after every lookup has run.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                persistedDubbingPaths = persistedPaths,
                persistedDubbingDurationMs = persistedDurationMs
            )
        }
    }

    /**
     * Saves the given files as this material's dubbing, then re-reads the stored paths and
     * duration from the cache instead of using sourcePaths, so state reflects what was written.
     */
    fun persistDubbingDraft(sourcePaths: List<String>) {
        viewModelScope.launch {
            val materialPublicId = _uiState.value.material?.publicId ?: return@launch
            mediaCache.persistDubbing(materialPublicId, sourcePaths).onSuccess {
                val persistedPaths = mediaCache.getPersistedDubbingPaths(materialPublicId)
                val persistedDurationMs = mediaCache.getPersistedDubbingDurationMs(materialPublicId)
                _uiState.value = _uiState.value.copy(
                    persistedDubbingPaths = persistedPaths,
                    persistedDubbingDurationMs = persistedDurationMs
                )
            }
        }
    }

    /**
     * Works like persistDubbingDraft, but on success it also counts one completed dubbed article
     * and marks the lesson; on failure neither stat changes.
     */
    fun persistDubbingAfterPlayback(sourcePaths: List<String>) {
        viewModelScope.launch {
            val materialPublicId = _uiState.value.material?.publicId ?: return@launch
            mediaCache.persistDubbing(materialPublicId, sourcePaths).onSuccess {
                val persistedPaths = mediaCache.getPersistedDubbingPaths(materialPublicId)
                val persistedDurationMs = mediaCache.getPersistedDubbingDurationMs(materialPublicId)
                _uiState.value = _uiState.value.copy(
                    persistedDubbingPaths = persistedPaths,
                    persistedDubbingDurationMs = persistedDurationMs
                )
                studyStatsStore.addDubArticleCompleted()
                studyStatsStore.markLessonDubCompleted(materialPublicId)
            }
        }
    }

    fun clearPersistedDubbing() {
        viewModelScope.launch {
            val materialPublicId = _uiState.value.material?.publicId ?: return@launch
            // State is reset only after the cache reports success, so a failed clear leaves the
            // paths shown.
            mediaCache.clearPersistedDubbing(materialPublicId).onSuccess {
                _uiState.value = _uiState.value.copy(
                    persistedDubbingPaths = null,
                    persistedDubbingDurationMs = 0L
                )
            }
        }
    }

    /**
     * Records the start in the cache and marks the lesson in study stats, without waiting for a
     * finished dubbing.
     */
    fun markDubbingStartedForProgress() {
        viewModelScope.launch {
            val materialPublicId = _uiState.value.material?.publicId ?: return@launch
            mediaCache.setDubbingStarted(materialPublicId)
            studyStatsStore.markLessonDubCompleted(materialPublicId)
        }
    }

    fun setCurrentIndex(index: Int) {
        if (_uiState.value.segments.isEmpty()) return
        // Out-of-range values are clamped: with 5 segments, 7 becomes 4 and -2 becomes 0.
        val safe = index.coerceIn(0, _uiState.value.segments.lastIndex)
        _uiState.value = _uiState.value.copy(currentIndex = safe)
    }

    /**
     * Wraps backward: from index 0 of 5 segments it moves to 4.
     */
    fun previousSegment() {
        if (_uiState.value.segments.isEmpty()) return
        val i = _uiState.value.currentIndex
        _uiState.value = _uiState.value.copy(
            currentIndex = if (i <= 0) _uiState.value.segments.lastIndex else i - 1
        )
    }
    /**
     * Wraps forward: from index 4 of 5 segments it goes back to 0.
     */
    fun nextSegment() {
        if (_uiState.value.segments.isEmpty()) return
        val i = _uiState.value.currentIndex
        _uiState.value = _uiState.value.copy(currentIndex = if (i >= _uiState.value.segments.lastIndex) 0 else i + 1)
    }

    fun saveUserRecording(segmentIndex: Int, filePath: String, durationSec: Int) {
        // The map is keyed by segment index, so a new recording for the same index replaces the
        // old path.
        val recordings = _uiState.value.userRecordings + (segmentIndex to filePath)
        _uiState.value = _uiState.value.copy(userRecordings = recordings)
        // Count one dubbed sentence in the study stats
        if (durationSec > 0) {
            // Only recordings with a positive duration are counted; the path is stored either way.
            viewModelScope.launch {
                studyStatsStore.addDubSentence(0, 1)
            }
        }
    }

    /**
     * Removes only the entry in state; no file is deleted here.
     */
    fun clearUserRecording(segmentIndex: Int) {
        _uiState.value = _uiState.value.copy(
            userRecordings = _uiState.value.userRecordings - segmentIndex
        )
    }

    /**
     * Updates the segment in state at once, then saves it; a failed save is only logged, and the
     * state change is kept.
     */
    fun toggleProficient(segmentId: Long, isNotProficient: Boolean) {
        val newSegs = _uiState.value.segments.map { s ->
            if (s.id == segmentId) s.copy(isNotProficient = isNotProficient) else s
        }
        _uiState.value = _uiState.value.copy(segments = newSegs)
        viewModelScope.launch {
            studyRepo.updateProficientLocal(segmentId, isNotProficient)
                .onFailure { e ->
                    Log.w(logTag, "toggleProficientLocal failed: segmentId=$segmentId", e)
                }
        }
    }

    fun startDubbingTiming() {
        // Keeps a single timer, so calling start twice doesn't double-count time.
        if (dubbingTimingJob?.isActive == true) return
        dubbingTimingJob = viewModelScope.launch {
            while (isActive) {
                // Adds before delaying, so the first second is counted as soon as timing starts,
                // and a stop within one second still counts 1.
                studyStatsStore.addDubDuration(1)
                delay(1000)
            }
        }
    }

    fun stopDubbingTiming() {
        dubbingTimingJob?.cancel()
        // Clearing the reference lets the next start launch a new job.
        dubbingTimingJob = null
    }

    override fun onCleared() {
        // Stops the timer before the ViewModel goes away, so no more seconds are added.
        stopDubbingTiming()
        super.onCleared()
    }
}
