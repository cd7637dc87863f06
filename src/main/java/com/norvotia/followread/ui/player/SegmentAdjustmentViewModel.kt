/*
 * Drives the segment adjustment screen for one study material. It loads the material, its play URL
 * and its segment list into a single UI state flow, and it mirrors playback settings from the
 * settings store into that flow. Edits go through the study repository inside coroutines that hold
 * one mutex: boundary nudges, merges, splits, deletes and text changes. Most edits push an undo
 * snapshot first and then replace the shown segments with the list the repository returns. A saved
 * baseline of segments and selection is what cancel restores and what save moves forward. Edits
 * need a loaded material and a true paid-member check; otherwise they return without doing
 * anything.
 */
package com.norvotia.followread.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The isPaidMember predicate is called on every edit rather than once, so a change in membership
 * takes effect on the next tap. Its default returns true, so when no predicate is passed every
 * edit is allowed.
 */
class SegmentAdjustmentViewModel(
    internal val studyRepo: StudyRepository,
    private val playbackSettingsStore: PlaybackSettingsStore,
    private val mediaCache: MediaCacheRepository,
    private val isPaidMember: () -> Boolean = { true },
) : ViewModel() {

    // The baseline that cancel restores. It is set when segments load and again on save.
    private var currentSegmentIndexBeforeAdjustment: Int? = null
    private var segmentsBeforeAdjustment: List<Segment>? = null

    // State starts in adjustment mode. runCancelAdjustment and runSplitAt receive this view model
    // as an argument, and this state and the undo stack are internal so they can reach them.
    internal val _uiState = MutableStateFlow(FollowReadUiState(isAdjustmentMode = true))
    val uiState: StateFlow<FollowReadUiState> = _uiState.asStateFlow()

    // Each entry pairs a copy of the segment list with the selected index at that moment.
    // pushUndoSnapshot caps the stack at maxUndoSteps by dropping the oldest entry.
    internal val undoStack = ArrayDeque<Pair<List<Segment>, Int>>()
    private val maxUndoSteps: Int = 50
    // Edit coroutines take this lock so that the snapshot, local write and repository edit of one
    // tap finish before the next tap starts. Without it, two quick taps could both work from the
    // same stale list.
    private val editMutex = Mutex()

    init {
        viewModelScope.launch {
            // This runs for the ViewModel's lifetime. Only the playback settings are copied from
            // the store, so other state fields survive each emission.
            playbackSettingsStore.settings.collect { st ->
                _uiState.value = _uiState.value.copy(
                    playbackSettings = st,
                )
            }
        }
    }

    fun loadMaterial(materialId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // A failed fetch is not reported here; doLoadMaterialCommon decides on the error from
            // whether a material is present in state.
            studyRepo.getMaterial(materialId)
                .onSuccess { material ->
                    _uiState.value = _uiState.value.copy(material = material)
                }

            // This starts a second coroutine. It is launched after the material has been stored,
            // so it reads the freshly fetched material.
            doLoadMaterialCommon()
        }
    }

    fun loadMaterial(publicId: String) {
        // A blank id returns without setting isLoading, so nothing appears to be loading.
        if (publicId.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            studyRepo.getMaterial(publicId)
                .onSuccess { material ->
                    _uiState.value = _uiState.value.copy(material = material)
                }

            doLoadMaterialCommon()
        }
    }

    private fun doLoadMaterialCommon() {
        viewModelScope.launch {
            // This runs when the fetch failed and no earlier material is still in state.
            val material = _uiState.value.material ?: run {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "素材加载失败")
                return@launch
            }

            // A material without a publicId gets an empty result. That leads to the
            // cached-data-cleared error below, but segments are still loaded.
            val resolve = material.publicId?.let { mediaCache.resolvePlayUrl(it) } ?: MediaCacheRepository.ResolvePlayUrlResult(null, false, null)
            if (resolve.playUrl != null) {
                _uiState.value = _uiState.value.copy(playUrl = resolve.playUrl, error = null)
            } else {
                _uiState.value = _uiState.value.copy(
                    playUrl = null,
                    error = "本地缓存数据已清除，请重新导入",
                )
            }

            // If fetching segments fails, the previous segments stay in place and the error from
            // the URL step is kept. isLoading is cleared afterwards in every case.
            studyRepo.getSegments(material.id)
                .onSuccess { segments ->
                    _uiState.value = _uiState.value.copy(
                        segments = segments,
                        currentSegmentIndex = if (segments.isEmpty()) -1 else 0,
                        segmentPlayRequestKey = 0L,
                    )
                    // The baseline index is 0 even for an empty list, while the shown index is -1.
                    segmentsBeforeAdjustment = segments.toList()
                    currentSegmentIndexBeforeAdjustment = 0
                }

            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    suspend fun loadWaveformPeaks(materialId: Long): WaveformPeakResult? {
        val peaks = studyRepo.getWaveformPeaks(materialId).getOrNull() ?: return null
        val durationSec = _uiState.value.material?.durationSec?.toDouble() ?: 0.0
        // With no positive material duration, the peak count is used as seconds: 300 peaks give a
        // duration of 300.0.
        val effectiveDuration = if (durationSec > 0.0) durationSec else peaks.size.toDouble()
        return WaveformPeakResult(durationSec = effectiveDuration, peaks = peaks)
    }

    suspend fun loadWaveformPeaks(publicId: String): WaveformPeakResult? {
        val peaks = studyRepo.getWaveformPeaks(publicId).getOrNull() ?: return null
        val durationSec = _uiState.value.material?.durationSec?.toDouble() ?: 0.0
        val effectiveDuration = if (durationSec > 0.0) durationSec else peaks.size.toDouble()
        return WaveformPeakResult(durationSec = effectiveDuration, peaks = peaks)
    }

    // The index is not range-checked here. The play request key only grows when autoPlay is true,
    // so two play requests for the same index still produce distinct states.
    fun setCurrentSegmentIndex(index: Int, autoPlay: Boolean = false) {
        _uiState.value = _uiState.value.copy(
            currentSegmentIndex = index,
            isPlaying = autoPlay,
            segmentPlayRequestKey = if (autoPlay) {
                _uiState.value.segmentPlayRequestKey + 1
            } else {
                _uiState.value.segmentPlayRequestKey
            },
        )
    }

    // Marks a single playback of the current segment. onAdjustmentModePlayOnceFinished clears the
    // flag again.
    fun playCurrentSegmentOnceInAdjustmentMode() {
        _uiState.value = _uiState.value.copy(
            isPlaying = true,
            segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
            playOnceInAdjustmentMode = true,
        )
    }

    fun onAdjustmentModePlayOnceFinished() {
        _uiState.value = _uiState.value.copy(
            isPlaying = false,
            playOnceInAdjustmentMode = false,
        )
    }

    fun cancelAdjustment() {
        val materialId = _uiState.value.material?.id ?: return
        // The baseline is captured before launching, so a save that runs afterwards does not
        // change what this cancel restores.
        val segsBefore = segmentsBeforeAdjustment
        val idxBefore = currentSegmentIndexBeforeAdjustment
        viewModelScope.launch {
            runCancelAdjustment(this@SegmentAdjustmentViewModel, segsBefore, idxBefore, materialId)
        }
    }

    fun saveAdjustmentInPlace() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        // The current list becomes the new baseline right away and the undo history is dropped, so
        // edits made before the save can no longer be undone or cancelled.
        segmentsBeforeAdjustment = _uiState.value.segments.toList()
        currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
        undoStack.clear()

        viewModelScope.launch {
            // Segment order is renormalized locally and then synced. If the sync fails, the
            // renormalized local list is shown and becomes the baseline. If renormalizing fails,
            // the segments are left as they are, but undo stays disabled because the stack is
            // already empty.
            studyRepo.renormalizeSegmentSeq(materialId)
                .onSuccess { segments ->
                    studyRepo.syncSegmentsToRemote(materialId, segments)
                        .onSuccess { saved ->
                            _uiState.value = _uiState.value.copy(
                                segments = saved,
                                playOnceInAdjustmentMode = false,
                                canUndoEdit = false,
                            )
                            segmentsBeforeAdjustment = saved.toList()
                            // The index is read after the state update, which leaves the selection
                            // unchanged.
                            currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
                        }
                        .onFailure {
                            _uiState.value = _uiState.value.copy(
                                segments = segments,
                                playOnceInAdjustmentMode = false,
                                canUndoEdit = false,
                            )
                            segmentsBeforeAdjustment = segments.toList()
                            currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
                        }
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        playOnceInAdjustmentMode = false,
                        canUndoEdit = false,
                    )
                }
        }
    }

    fun setSpeed(value: String) {
        viewModelScope.launch {
            // Only the store is written here. The collector in init copies the new speed back into
            // uiState.
            playbackSettingsStore.setSpeed(value)
        }
    }

    // Edge A sets the segment start and edge B sets its end. The segment index is handed on
    // without a range check.
    fun updateSegmentBoundary(segmentIndex: Int, edge: BoundaryEdge, newTimeSec: Double) {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        viewModelScope.launch {
            editMutex.withLock {
                // The snapshot is taken before the local write, so undo returns to the list as it
                // was before the edit. It stays on the stack even if the edit fails.
                pushUndoSnapshot()
                // Each edit first writes the current list into local storage. The
                // repository edit then works on that list and returns the whole updated list.
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = when (edge) {
                    BoundaryEdge.A -> studyRepo.setSegmentStartSec(materialId, segmentIndex, newTimeSec)
                    BoundaryEdge.B -> studyRepo.setSegmentEndSec(materialId, segmentIndex, newTimeSec)
                }
                // When the edit fails, the segments are left unchanged and no error is shown. A
                // successful edit bumps the play key.
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    internal fun pushUndoSnapshot() {
        val currentState = _uiState.value
        // With no segments, nothing is pushed and canUndoEdit keeps its value.
        if (currentState.segments.isEmpty()) return
        val copy = currentState.segments.map { it.copy() }
        // A selection of -1 is stored as 0.
        val selectedIdx = currentState.currentSegmentIndex.coerceAtLeast(0)
        // Once 50 entries are stored, the oldest is removed before the new one is added, so the
        // stack never holds more than 50.
        if (undoStack.size >= maxUndoSteps) undoStack.removeFirst()
        undoStack.addLast(copy to selectedIdx)
        _uiState.value = _uiState.value.copy(canUndoEdit = true)
    }

    // The nudges move the boundary in steps of 0.1 s.
    fun adjustALeft() = adjustBoundaryA(deltaSec = -0.1)

    fun adjustARight() = adjustBoundaryA(deltaSec = 0.1)

    fun adjustBLeft() = adjustBoundaryB(deltaSec = -0.1)

    fun adjustBRight() = adjustBoundaryB(deltaSec = 0.1)

    private fun adjustBoundaryA(deltaSec: Double) {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        // The selection is read at tap time, before launching, so the edit applies to the segment
        // that was selected when the user tapped.
        val idx = _uiState.value.currentSegmentIndex
        if (idx < 0) return
        viewModelScope.launch {
            editMutex.withLock {
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = studyRepo.adjustSegmentBoundaryA(materialId, idx, deltaSec)
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    private fun adjustBoundaryB(deltaSec: Double) {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        val idx = _uiState.value.currentSegmentIndex
        if (idx < 0) return
        viewModelScope.launch {
            editMutex.withLock {
                // The list is read inside the lock, so it includes the result of any edit that
                // finished just before. It is used both for the local write and for the
                // last-segment check.
                val latestSegments = _uiState.value.segments
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, latestSegments)
                // The duration in seconds is the material duration if it is positive, otherwise
                // the largest segment end, otherwise 0.0. For example, with no material duration
                // and segments ending at 4.2 and 9.8, it is 9.8.
                val durationMs = _uiState.value.material?.durationSec?.toDouble()?.takeIf { it > 0.0 }
                    ?: latestSegments.maxOfOrNull { it.endSec }
                    ?: 0.0
                // Only the last segment's end goes through the variant that also receives the
                // total duration.
                val result = if (idx == latestSegments.lastIndex) {
                    studyRepo.adjustLastSegmentBoundaryB(materialId, durationMs, idx, deltaSec)
                } else {
                    studyRepo.adjustSegmentBoundaryB(materialId, idx, deltaSec)
                }
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    fun mergeWithPrevious() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        val idx = _uiState.value.currentSegmentIndex
        // The first segment has no previous segment, and -1 means nothing is selected.
        if (idx < 1) return
        viewModelScope.launch {
            editMutex.withLock {
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = studyRepo.mergeSegmentWithPrevious(materialId, idx)
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        currentSegmentIndex = (idx - 1).coerceIn(0, updated.size - 1),
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    fun mergeWithNext() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        val idx = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        // The last segment has no next segment: with 5 segments, index 4 is rejected.
        if (idx < 0 || idx >= currentSegments.size - 1) return
        viewModelScope.launch {
            editMutex.withLock {
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = studyRepo.mergeSegmentWithNext(materialId, idx)
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        currentSegmentIndex = idx.coerceIn(0, updated.size - 1),
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    fun splitAt(splitSec: Double, totalDurationSec: Double? = null) {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        // An explicit total duration wins, even a negative one. Otherwise the material duration is
        // used, clamped to at least 0.0, or 0.0 when it is unknown.
        val totalMs = totalDurationSec
            ?: (_uiState.value.material?.durationSec?.toDouble() ?: 0.0).coerceAtLeast(0.0)
        viewModelScope.launch {
            editMutex.withLock {
                // The segments are read inside the lock, so the split sees the latest edited list.
                runSplitAt(this@SegmentAdjustmentViewModel, _uiState.value.segments, totalMs, materialId, splitSec)
            }
        }
    }

    fun deleteCurrentSegment() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        val idx = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        if (idx < 0 || currentSegments.isEmpty()) return
        viewModelScope.launch {
            editMutex.withLock {
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = studyRepo.deleteSegment(materialId, idx)
                result.onSuccess { updated ->
                    val safeIdx = idx.coerceAtMost(updated.size - 1).coerceAtLeast(0)
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        currentSegmentIndex = if (updated.isEmpty()) -1 else safeIdx,
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    // The segment is found by its id, not by its position, so this edit does not depend on the
    // current selection.
    fun updateSegmentText(segmentId: Long, newText: String) {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        viewModelScope.launch {
            editMutex.withLock {
                pushUndoSnapshot()
                studyRepo.ensureSegmentsInLocal(materialId, _uiState.value.segments)
                val result = studyRepo.updateSegmentText(materialId, segmentId, newText)
                result.onSuccess { updated ->
                    _uiState.value = _uiState.value.copy(
                        segments = updated,
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    )
                }
            }
        }
    }

    fun undoLastEdit() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        if (undoStack.isEmpty()) return
        // The entry is popped before launching, so rapid taps each pop a different snapshot. Undo
        // does not take the edit lock.
        val (segs, idx) = undoStack.removeLast()
        viewModelScope.launch {
            // Local storage is overwritten with the snapshot first, and the shown state changes
            // only if that write succeeds.
            studyRepo.overwriteLocalSegments(materialId, segs)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        segments = segs,
                        currentSegmentIndex = idx.coerceIn(0, segs.size - 1),
                        segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                        canUndoEdit = undoStack.isNotEmpty(),
                    )
                }
        }
    }
}
