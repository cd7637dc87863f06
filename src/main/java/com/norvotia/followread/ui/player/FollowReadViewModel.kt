/*
 * Drives the follow-read player screen by keeping one FollowReadUiState in a StateFlow, which
 * every method replaces with a modified copy. loadMaterial fetches the material and then resolves
 * a play URL: the media cache is tried first, then the material's own http, https or file URL, and
 * if neither works an error asks the user to re-import. Segments, tags and the dubbing and
 * follow-read completion flags load after that. Playback methods record the user's play or pause
 * intent and bump segmentPlayRequestKey to ask for a segment to be played. Adjustment mode is open
 * only to paid members; each edit there pushes an undo snapshot, copies the segments to local
 * storage and then calls a repository edit. Listening time builds up between play and pause
 * callbacks and is written to the stats store by flushListenStats, which reportStudyIfNeeded calls
 * first.
 */
package com.norvotia.followread.ui.player

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Log tag for the material-loading trace and for failed proficiency writes.
 */
private const val TAG = "FollowReadVM"

/**
 * isPaidMember defaults to false, so unless a caller supplies it, every gated editing method
 * returns at once; exitAdjustmentMode, cancelAdjustment, toggleProficient and the playback methods
 * are not gated.
 */
class FollowReadViewModel(
    internal val studyRepo: StudyRepository,
    private val playbackSettingsStore: PlaybackSettingsStore,
    private val mediaCache: MediaCacheRepository,
    private val studyStatsStore: StudyStatsStore,
    private val isPaidMember: () -> Boolean = { false },
) : ViewModel() {
    // Each write reads the current value and stores a copy, so fields left out of copy keep their
    // values; writes from coroutines land when those coroutines resume.
    internal val _uiState = MutableStateFlow(FollowReadUiState())
    val uiState: StateFlow<FollowReadUiState> = _uiState.asStateFlow()
    // Intent-based: reflect user's play/pause intent, not player's actual state
    fun isPlaybackIntended(): Boolean = _uiState.value.isPlaying
    // 撤销：编辑前快照 stack
    internal val undoStack = ArrayDeque<Pair<List<Segment>, Int>>()
    // pushUndoSnapshot drops the oldest entry once the stack holds this many, so at most 50
    // earlier states can be restored.
    private val maxUndoSteps = 50
    // 进入调节模式时的分段与下标，取消调节时用于还原
    private var segmentsBeforeAdjustment: List<Segment>? = null
    // Null means no baseline was recorded; in that case cancelAdjustment keeps the current
    // segments and index.
    private var currentSegmentIndexBeforeAdjustment: Int? = null
    // 本次进入学习页后是否发生过有效学习动作
    private var hadMeaningfulActivity = false
    // 本次开始播放时的 elapsedRealtime
    private var listenPlayStartElapsedMs = 0L
    // Stops a second play callback from resetting the start time and a second pause callback from
    // counting the same stretch twice.
    private var listenPlaying = false
    // Whole seconds already measured but not yet written to studyStatsStore.
    private var pendingListenSec = 0

    // Collects for the life of viewModelScope, and each emission replaces playbackSettings as a
    // whole. In-memory-only changes, such as those from setPlayerPlaybackSpeed, can therefore be
    // overwritten the next time the store emits.
    init {
        viewModelScope.launch {
            playbackSettingsStore.settings.collect { settings ->
                _uiState.value = _uiState.value.copy(playbackSettings = settings)
            }
        }
    }

    // Called inside each edit coroutine before the repository change, so undo restores the list as
    // it was just before that edit.
    internal fun pushUndoSnapshot() {
        val state = _uiState.value
        // An empty list is never stored, so a split on an empty article adds no undo step, and
        // every stored snapshot has at least one segment.
        if (state.segments.isEmpty()) return
        val segCopy = state.segments.map { it.copy() }
        // A current index of -1 is stored as 0.
        val idxCopy = state.currentSegmentIndex.coerceAtLeast(0)
        // When the stack already holds 50 entries, the oldest is removed before the new one is
        // added.
        if (undoStack.size >= maxUndoSteps) undoStack.removeFirst()
        undoStack.addLast(segCopy to idxCopy)
        _uiState.value = state.copy(canUndoEdit = true)
    }

    private fun markMeaningfulActivity() {
        hadMeaningfulActivity = true
    }

    // Flushes buffered listening time even if nothing counted as meaningful activity; recordStudy
    // runs only after such activity and only when a material is loaded. The activity flag stays
    // set after reporting.
    fun reportStudyIfNeeded() {
        flushListenStats()
        if (!hadMeaningfulActivity) return
        val currentMaterial = _uiState.value.material ?: return
        val materialId = currentMaterial.id
        val material = _uiState.value.material
        // Number of segments flagged as not proficient; for flags [true, false, true] this is 2.
        val notProficient = _uiState.value.segments.count { it.isNotProficient }
        viewModelScope.launch {
            studyRepo.recordStudy(materialId, material, notProficient)
        }
    }

    // If the fetch fails, any earlier material stays in state and doLoadMaterialCommon works from
    // it; its error branch is reached only when state holds no material at all.
    fun loadMaterial(materialId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val matResult = studyRepo.getMaterial(materialId)
            if (matResult.isSuccess) {
                _uiState.value = _uiState.value.copy(material = matResult.getOrNull())
            }
            // Starts a coroutine of its own, which reads the material written just above.
            doLoadMaterialCommon()
        }
    }

    /** 用 publicId 加载素材 */
    fun loadMaterial(publicId: String) {
        // A blank id returns without changing state or setting isLoading.
        if (publicId.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val matResult = studyRepo.getMaterial(publicId)
            if (matResult.isSuccess) {
                _uiState.value = _uiState.value.copy(material = matResult.getOrNull())
            }
            doLoadMaterialCommon()
        }
    }

    // The steps run in a fixed order: play URL, then segments, then tags, then completion flags.
    // isLoading is cleared only at the end or in the missing-material branch.
    private fun doLoadMaterialCommon() {
        viewModelScope.launch {
            val material = _uiState.value.material
            if (material == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "素材加载失败",
                    playUrl = null,
                    hasLocalFile = false,
                )
                return@launch
            }
            // orEmpty lets the isBlank test below cover a null publicId as well.
            val publicId = material.publicId.orEmpty()
            Log.i(TAG, "[doLoadMaterial] materialId=${material.id}, publicId=${material.publicId}, fileUrl=${material.fileUrl}, importStatus=${material.importStatus}, source=${material.source}")

            // 统一走 resolvePlayUrl：本地优先 → 远端兜底 → 提示重新导入
            val result = if (publicId.isBlank()) {
                // With no publicId the cache lookup is skipped, so only the remote fallback
                // remains.
                MediaCacheRepository.ResolvePlayUrlResult(null, false, null)
            } else {
                mediaCache.resolvePlayUrl(publicId)
            }

            if (result.playUrl != null) {
                Log.i(TAG, "[doLoadMaterial] local_play_hit publicId=$publicId, playUrl=${result.playUrl}")
                _uiState.value = _uiState.value.copy(
                    playUrl = result.playUrl,
                    hasLocalFile = result.hasLocalFile,
                )
            } else {
                val remoteUrl = material.fileUrl?.takeIf {
                    it.startsWith("http://") || it.startsWith("https://") || it.startsWith("file://")
                }
                if (remoteUrl != null) {
                    Log.i(TAG, "[doLoadMaterial] local_miss_remote_fallback publicId=$publicId, remote=$remoteUrl")
                    // Clears any earlier error, because the remote URL can still play.
                    _uiState.value = _uiState.value.copy(
                        error = null,
                        playUrl = remoteUrl,
                        hasLocalFile = false,
                    )
                } else {
                    Log.w(TAG, "[doLoadMaterial] local_miss_no_remote publicId=$publicId")
                    _uiState.value = _uiState.value.copy(
                        error = "本地缓存数据已清除，请重新导入",
                        playUrl = null,
                        hasLocalFile = false,
                    )
                }
            }

            // If this fails, segments keep whatever value they had, and no error is set; the same
            // holds for tags below.
            val segsResult = studyRepo.getSegments(material.id)
            if (segsResult.isSuccess) {
                val segs = segsResult.getOrNull().orEmpty()
                _uiState.value = _uiState.value.copy(segments = segs)
            }
            val tagsResult = studyRepo.getTags()
            if (tagsResult.isSuccess) {
                _uiState.value = _uiState.value.copy(tags = tagsResult.getOrNull().orEmpty())
            }
            // The cache is asked about completion only when publicId is non-blank; otherwise both
            // flags are false.
            val hasDubbing = material.publicId?.takeIf { it.isNotBlank() }?.let { mediaCache.hasCompletedDubbing(it) } ?: false
            val hasFollowRead = material.publicId?.takeIf { it.isNotBlank() }?.let { mediaCache.hasCompletedFollowRead(it) } ?: false
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                dubbingDone = hasDubbing,
                followReadDone = hasFollowRead,
            )
        }
    }

    /** 刷新「是否完成配音」 */
    fun refreshDubbingDone() {
        // Reads publicId when the coroutine starts. With no material loaded, the flag becomes
        // false.
        viewModelScope.launch {
            val publicId = _uiState.value.material?.publicId
            val hasDubbing = publicId?.let { mediaCache.hasCompletedDubbing(it) } ?: false
            _uiState.value = _uiState.value.copy(dubbingDone = hasDubbing)
        }
    }

    /** 刷新「是否完成跟读」 */
    fun refreshFollowReadDone() {
        viewModelScope.launch {
            val publicId = _uiState.value.material?.publicId
            val hasFollowRead = publicId?.let { mediaCache.hasCompletedFollowRead(it) } ?: false
            _uiState.value = _uiState.value.copy(followReadDone = hasFollowRead)
        }
    }

    /** 加载素材的波形峰值；素材时长无效时以峰值个数作为时长 */
    suspend fun loadWaveformPeaks(materialId: Long): WaveformPeakResult? {
        // A failed or null fetch returns null instead of throwing.
        val peaks = studyRepo.getWaveformPeaks(materialId).getOrNull() ?: return null
        val duration = (_uiState.value.material?.durationSec ?: 0).toDouble().coerceAtLeast(0.0)
        // When the material has no positive duration, each peak is treated as one second. For
        // example, duration 0 with 240 peaks gives 240.0.
        val durationSec = if (duration > 0.0) duration else peaks.size.toDouble()
        return WaveformPeakResult(durationSec, peaks)
    }

    // autoPlay marks activity, sets isPlaying and bumps the play key. Without autoPlay, only the
    // index moves. The index is not range-checked here.
    fun setCurrentSegmentIndex(index: Int, autoPlay: Boolean = true) {
        if (autoPlay) {
            markMeaningfulActivity()
        }
        _uiState.value = _uiState.value.copy(
            currentSegmentIndex = index,
            isPlaying = if (autoPlay) true else _uiState.value.isPlaying,
            segmentPlayRequestKey = if (autoPlay) {
                // Every autoplay request gets a new key, so asking for the same index again still
                // produces a state unequal to the last, and StateFlow emits it.
                _uiState.value.segmentPlayRequestKey + 1L
            } else {
                _uiState.value.segmentPlayRequestKey
            },
        )
    }

    /** 进入调节模式，记录进入时的分段作为取消时的基线 */
    fun enterAdjustmentMode() {
        // Non-members cannot enter; state stays unchanged.
        if (!isPaidMember()) return
        // Baseline for cancelAdjustment.
        segmentsBeforeAdjustment = _uiState.value.segments.toList()
        currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
        val state = _uiState.value
        // With no segments, the index is forced to 0.
        val currentIdx = if (state.segments.isEmpty()) 0 else state.currentSegmentIndex
        // Clearing here keeps undo from reaching edits made before this adjustment session.
        undoStack.clear()
        _uiState.value = state.copy(
            isAdjustmentMode = true,
            currentSegmentIndex = currentIdx,
            isPlaying = false,
            canUndoEdit = false,
        )
    }

    /** 保存但不退出调节模式：重排 seq → 同步到远端，并把结果记为新的基线 */
    fun saveAdjustmentInPlace() {
        // The baseline is reset before any repository call, so a later cancel returns to this save
        // point even if the sync below fails.
        if (!isPaidMember()) return
        // Without a material there is nothing to renormalise; only the baseline and undo history
        // are reset, and the mode stays on.
        val materialId = _uiState.value.material?.id ?: run {
            segmentsBeforeAdjustment = _uiState.value.segments.toList()
            currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
            undoStack.clear()
            _uiState.value = _uiState.value.copy(isAdjustmentMode = true, playOnceInAdjustmentMode = false, canUndoEdit = false)
            return
        }
        segmentsBeforeAdjustment = _uiState.value.segments.toList()
        currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
        undoStack.clear()
        viewModelScope.launch {
            // renormalizeSegmentSeq runs first, then the remote sync. On sync failure the
            // renormalised list is kept locally, and if renormalisation fails the segments are
            // left unchanged; in every case the mode stays on.
            studyRepo.renormalizeSegmentSeq(materialId).onSuccess { renormalized ->
                studyRepo.syncSegmentsToRemote(materialId, renormalized).onSuccess { synced ->
                    _uiState.value = _uiState.value.copy(
                        segments = synced,
                        isAdjustmentMode = true,
                        playOnceInAdjustmentMode = false,
                        canUndoEdit = false,
                    )
                    // Records the synced list as the new cancel baseline.
                    segmentsBeforeAdjustment = synced.toList()
                    currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
                }.onFailure {
                    _uiState.value = _uiState.value.copy(
                        segments = renormalized,
                        isAdjustmentMode = true,
                        playOnceInAdjustmentMode = false,
                        canUndoEdit = false,
                    )
                    segmentsBeforeAdjustment = renormalized.toList()
                    currentSegmentIndexBeforeAdjustment = _uiState.value.currentSegmentIndex
                }
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isAdjustmentMode = true,
                    playOnceInAdjustmentMode = false,
                    canUndoEdit = false,
                )
            }
        }
    }

    /** 退出调节模式，按当前顺序整理 segment_seq 并同步到远端 */
    fun exitAdjustmentMode() {
        // The baseline and undo history are dropped at once, before the sync finishes.
        // isAdjustmentMode stays true in state until the coroutine below writes.
        segmentsBeforeAdjustment = null
        currentSegmentIndexBeforeAdjustment = null
        undoStack.clear()
        val materialId = _uiState.value.material?.id ?: run {
            _uiState.value = _uiState.value.copy(isAdjustmentMode = false, playOnceInAdjustmentMode = false, canUndoEdit = false)
            return
        }
        viewModelScope.launch {
            // Same renormalise-then-sync chain as saveAdjustmentInPlace, but every branch leaves
            // adjustment mode.
            studyRepo.renormalizeSegmentSeq(materialId).onSuccess { renormalized ->
                studyRepo.syncSegmentsToRemote(materialId, renormalized).onSuccess { synced ->
                    _uiState.value = _uiState.value.copy(
                        segments = synced,
                        isAdjustmentMode = false,
                        playOnceInAdjustmentMode = false,
                        canUndoEdit = false,
                    )
                }.onFailure {
                    _uiState.value = _uiState.value.copy(
                        segments = renormalized,
                        isAdjustmentMode = false,
                        playOnceInAdjustmentMode = false,
                        canUndoEdit = false,
                    )
                }
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isAdjustmentMode = false,
                    playOnceInAdjustmentMode = false,
                    canUndoEdit = false,
                )
            }
        }
    }

    /** 取消调节：还原到进调节模式入时的整份分段 */
    fun cancelAdjustment() {
        // Needs a loaded material; otherwise the call does nothing, and the baseline survives.
        val materialId = _uiState.value.material?.id ?: return
        val before = segmentsBeforeAdjustment
        val savedIndex = currentSegmentIndexBeforeAdjustment
        viewModelScope.launch {
            // The result of the overwrite is not checked, and state is restored either way.
            if (before != null) studyRepo.overwriteLocalSegments(materialId, before)
            // With no baseline, the current segments stay as they are.
            val toSet = before ?: _uiState.value.segments
            // The saved index is clamped to the list. For example, saved index 7 with 5 segments
            // gives 4, and an empty list gives 0.
            _uiState.value = _uiState.value.copy(
                segments = toSet,
                currentSegmentIndex = savedIndex?.coerceIn(0, (toSet.size - 1).coerceAtLeast(0)) ?: _uiState.value.currentSegmentIndex,
                isAdjustmentMode = false,
                isPlaying = false,
                playOnceInAdjustmentMode = false,
                canUndoEdit = false,
            )
            // The baseline is cleared only after the restore has run inside the coroutine.
            segmentsBeforeAdjustment = null
            currentSegmentIndexBeforeAdjustment = null
            undoStack.clear()
        }
    }

    /** 文章模式：只播放指定句一次 */
    fun playSegmentOnceInArticleMode(index: Int) {
        // An index outside the current segments is ignored.
        if (index !in _uiState.value.segments.indices) return
        markMeaningfulActivity()
        _uiState.value = _uiState.value.copy(
            playSegmentOnceInArticleMode = index,
            resumeArticleFromSec = null,
            isPlaying = true,
        )
    }

    /** 文章模式单句播放完毕：清除 playOnce 并记录该句 endSec */
    fun onSegmentOnceInArticleFinished(segmentEndSec: Double) {
        // Clears the one-shot request and stores the segment's end time as the article resume
        // point.
        _uiState.value = _uiState.value.copy(
            playSegmentOnceInArticleMode = null,
            resumeArticleFromSec = segmentEndSec,
        )
    }

    /** 调节模式：播放当前段 1 次 */
    fun playCurrentSegmentOnceInAdjustmentMode() {
        // Not gated by membership. Bumping the key asks for the current segment even if it was
        // just played.
        markMeaningfulActivity()
        _uiState.value = _uiState.value.copy(
            segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
            isPlaying = true,
            playOnceInAdjustmentMode = true,
        )
    }

    /** 调节模式单句播放完毕 */
    fun onAdjustmentModePlayOnceFinished() {
        _uiState.value = _uiState.value.copy(
            isPlaying = false,
            playOnceInAdjustmentMode = false,
        )
    }

    /** 切换播放/暂停 */
    fun togglePlayPause(effectiveSegments: List<Segment>) {
        // Counts as activity even when the call only moves the index.
        markMeaningfulActivity()
        val state = _uiState.value
        // loopMode values "sentence" and "favorite" play from a filtered set passed in as
        // effectiveSegments.
        val isPlayMode = state.playbackSettings.loopMode in listOf("sentence", "favorite")
        // 句子/收藏句模式下暂停后再点播放，若当前段不在集合内则从集合内第一项播放（不立即播放，仅定位）
        if (isPlayMode && !state.isPlaying && effectiveSegments.isNotEmpty()) {
            val currentSegment = state.segments.getOrNull(state.currentSegmentIndex)
            val currentInSet = currentSegment != null && effectiveSegments.any { it.id == currentSegment.id }
            if (!currentInSet) {
                val firstInSet = effectiveSegments.first()
                val firstRealIndex = state.segments.indexOfFirst { it.id == firstInSet.id }
                // If the first set member's id is not in segments, the index falls back to 0.
                val idx = if (firstRealIndex >= 0) firstRealIndex else 0
                setCurrentSegmentIndex(idx, autoPlay = false)
                return
            }
        }
        // Otherwise play/pause simply flips. Pausing while in adjustment mode also clears the
        // one-shot adjustment flag.
        _uiState.value = state.copy(
            isPlaying = !state.isPlaying,
            playOnceInAdjustmentMode = if (state.isPlaying && state.isAdjustmentMode) false else state.playOnceInAdjustmentMode,
        )
    }

    /** 上一句 / 下一句：按传入的「有效列表」中的位置更新当前段索引，不改原始 segments */
    fun previousSegment(effectiveSegments: List<Segment> = _uiState.value.segments) {
        // Position is found by id in the effective list and then mapped back to the full list, so
        // filtered navigation never changes segments.
        if (effectiveSegments.isEmpty()) return
        val segments = _uiState.value.segments
        val currentId = segments.getOrNull(_uiState.value.currentSegmentIndex)?.id
        val currentPosInEffective = effectiveSegments.indexOfFirst { it.id == currentId }
        // Wraps around at the start, and a current segment outside the list also moves to the last
        // item. With effective [s3, s5, s8] and current s3, the result is s8.
        val newPosInEffective = if (currentPosInEffective <= 0) effectiveSegments.size - 1 else currentPosInEffective - 1
        val newSegment = effectiveSegments[newPosInEffective]
        // 按 id 查该段在原始 segments 中的下标
        val newIdx = segments.indexOfFirst { it.id == newSegment.id }
        // In adjustment mode, navigation only moves the selection; it does not autoplay or mark
        // activity.
        setCurrentSegmentIndex(if (newIdx >= 0) newIdx else 0, autoPlay = !_uiState.value.isAdjustmentMode)
    }

    fun nextSegment(effectiveSegments: List<Segment> = _uiState.value.segments) {
        if (effectiveSegments.isEmpty()) return
        val segments = _uiState.value.segments
        val currentId = segments.getOrNull(_uiState.value.currentSegmentIndex)?.id
        val currentPosInEffective = effectiveSegments.indexOfFirst { it.id == currentId }
        // Wraps from the last item to the first. A current segment outside the list has position
        // -1 and so moves to the first item.
        val newPosInEffective = if (currentPosInEffective >= effectiveSegments.size - 1) 0 else currentPosInEffective + 1
        val newSegment = effectiveSegments[newPosInEffective]
        val newIdx = segments.indexOfFirst { it.id == newSegment.id }
        setCurrentSegmentIndex(if (newIdx >= 0) newIdx else 0, autoPlay = !_uiState.value.isAdjustmentMode)
    }

    /** 练习页：把播放器的播放状态写入 isPlaying */
    fun togglePlayerPlaying(playing: Boolean) {
        // Writes only on a real change and never touches the play key, so mirroring the player
        // does not trigger a replay.
        if (_uiState.value.isPlaying != playing) {
            _uiState.value = _uiState.value.copy(isPlaying = playing)
        }
    }

    /** 练习页：把播放器的实际倍速写入当前设置（不落盘） */
    fun setPlayerPlaybackSpeed(speed: Float) {
        // Whole numbers lose their decimal part, so 1.0f becomes "1" and 1.5f becomes "1.5". The
        // value is not persisted.
        val text = if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()
        _uiState.value = _uiState.value.copy(
            playbackSettings = _uiState.value.playbackSettings.copy(speed = text),
        )
    }

    // Only clears the play flag; the index and the play key are unchanged.
    fun onSegmentPlaybackEnded() {
        if (_uiState.value.isPlaying) {
            _uiState.value = _uiState.value.copy(isPlaying = false)
        }
    }

    /** 切到后台时调用：暂停播放并结算学习时长 */
    fun pauseOnAppBackground(currentPositionMs: Long? = null) {
        // Pauses first, then settles the timer; the position argument does not affect the counted
        // time.
        if (_uiState.value.isPlaying) {
            _uiState.value = _uiState.value.copy(isPlaying = false)
        }
        if (currentPositionMs != null) {
            onPlayerPauseForStats(currentPositionMs)
        } else {
            onPlayerPauseForStats()
        }
    }

    /** 开始播放时记录起始时间，用于统计学习时长。 */
    fun onPlayerPlayForStats(positionMs: Long) {
        // positionMs is not used here; timing relies only on elapsedRealtime, which is monotonic
        // and unaffected by wall-clock changes.
        if (listenPlaying) return
        listenPlaying = true
        listenPlayStartElapsedMs = SystemClock.elapsedRealtime()
    }

    /** 仅在 play->pause 时计时，结算到缓冲，累计后一次写入。 */
    fun onPlayerPauseForStats(positionMs: Long? = null) {
        if (!listenPlaying) return
        // Integer division drops partial seconds at each pause. For example, 2999 ms adds 2
        // seconds and 999 ms adds nothing, so many short plays can sum to less than their real
        // length.
        val elapsedSec = ((SystemClock.elapsedRealtime() - listenPlayStartElapsedMs).coerceAtLeast(0L) / 1000L).toInt()
        if (elapsedSec > 0) pendingListenSec += elapsedSec
        listenPlaying = false
        listenPlayStartElapsedMs = 0L
    }

    /** 把缓冲中的学习时长一次性写入统计。 */
    fun flushListenStats() {
        // The buffer is zeroed before the launch, so a repeated call cannot add the same seconds
        // twice.
        if (pendingListenSec <= 0) return
        val toAdd = pendingListenSec
        pendingListenSec = 0
        viewModelScope.launch {
            studyStatsStore.addListenDuration(toAdd)
        }
    }

    // State changes at once; a failed local write is only logged, and the in-memory flag is not
    // reverted.
    fun toggleProficient(segmentId: Long, isNotProficient: Boolean) {
        markMeaningfulActivity()
        val newList = _uiState.value.segments.map { seg ->
            if (seg.id == segmentId) seg.copy(isNotProficient = isNotProficient) else seg
        }
        _uiState.value = _uiState.value.copy(segments = newList)
        viewModelScope.launch {
            studyRepo.updateProficientLocal(segmentId, isNotProficient).onFailure {
                Log.w(TAG, "toggleProficientLocal failed: segmentId=$segmentId", it)
            }
        }
    }

    // The segments are captured before the launch, while pushUndoSnapshot reads state when the
    // coroutine runs. ensureSegmentsInLocal copies the list to local storage before the
    // index-based edit.
    fun updateSegmentBoundary(segmentIndex: Int, edge: BoundaryEdge, newTimeSec: Double) {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val currentSegments = _uiState.value.segments
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            val result = when (edge) {
                BoundaryEdge.A -> studyRepo.setSegmentStartSec(materialId, segmentIndex, newTimeSec)
                BoundaryEdge.B -> studyRepo.setSegmentEndSec(materialId, segmentIndex, newTimeSec)
            }
            // On failure the state is not changed.
            result.onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    // Each nudge moves a boundary by 0.1 seconds.
    fun adjustALeft() { adjustBoundaryA(-0.1) }
    fun adjustARight() { adjustBoundaryA(0.1) }
    fun adjustBLeft() { adjustBoundaryB(-0.1) }
    fun adjustBRight() { adjustBoundaryB(0.1) }

    private fun adjustBoundaryA(deltaSec: Double) {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val segmentIndex = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        // A negative current index, meaning no selection, is ignored.
        if (segmentIndex < 0) return
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            studyRepo.adjustSegmentBoundaryA(materialId, segmentIndex, deltaSec).onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    private fun adjustBoundaryB(deltaSec: Double) {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val segmentIndex = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        if (segmentIndex < 0) return
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            // Uses the material's duration if it is positive, then the largest segment end, then
            // 0. For example, duration 0 with ends [3.2, 7.9] gives 7.9.
            val totalSec = (_uiState.value.material?.durationSec ?: 0.0).toDouble().takeIf { it > 0 }
                ?: currentSegments.maxOfOrNull { it.endSec }
                ?: 0.0
            // The last segment has no following segment, so its end is moved by a separate call
            // that receives the total length.
            val result = if (segmentIndex == currentSegments.lastIndex) {
                studyRepo.adjustLastSegmentBoundaryB(materialId, totalSec, segmentIndex, deltaSec)
            } else {
                studyRepo.adjustSegmentBoundaryB(materialId, segmentIndex, deltaSec)
            }
            result.onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    fun mergeWithPrevious() {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val segmentIndex = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        // The first segment has no previous segment to merge with.
        if (segmentIndex < 1) return
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            studyRepo.mergeSegmentWithPrevious(materialId, segmentIndex).onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    currentSegmentIndex = (segmentIndex - 1).coerceIn(0, list.size - 1),
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    fun mergeWithNext() {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val segmentIndex = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        // The last segment, or a missing selection, cannot merge with the next segment.
        if (segmentIndex < 0 || segmentIndex >= currentSegments.size - 1) return
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            studyRepo.mergeSegmentWithNext(materialId, segmentIndex).onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    currentSegmentIndex = segmentIndex.coerceIn(0, list.size - 1),
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    fun splitAt(splitSec: Double, totalDurationSec: Double? = null) {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val currentSegments = _uiState.value.segments
        // An explicit totalDurationSec takes priority; otherwise the material duration is used,
        // clamped to at least 0.
        val total = totalDurationSec ?: (_uiState.value.material?.durationSec ?: 0).toDouble().coerceAtLeast(0.0)
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            (if (currentSegments.isEmpty()) studyRepo.splitWholeArticleAt(materialId, total, splitSec) else studyRepo.splitSegmentAt(materialId, _uiState.value.currentSegmentIndex, splitSec)).onSuccess { list ->
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    // Text edits push no undo snapshot and do not bump the play key.
    fun updateSegmentText(segmentId: Long, newText: String) {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val currentSegments = _uiState.value.segments
        viewModelScope.launch {
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            studyRepo.updateSegmentText(materialId, segmentId, newText).onSuccess { list ->
                _uiState.value = _uiState.value.copy(segments = list)
            }
        }
    }

    fun deleteCurrentSegment() {
        if (!isPaidMember()) return
        markMeaningfulActivity()
        val materialId = _uiState.value.material?.id ?: return
        val segmentIndex = _uiState.value.currentSegmentIndex
        val currentSegments = _uiState.value.segments
        if (segmentIndex < 0 || currentSegments.isEmpty()) return
        viewModelScope.launch {
            pushUndoSnapshot()
            studyRepo.ensureSegmentsInLocal(materialId, currentSegments)
            studyRepo.deleteSegment(materialId, segmentIndex).onSuccess { list ->
                val newIdx = segmentIndex.coerceAtMost(list.size - 1).coerceAtLeast(0)
                _uiState.value = _uiState.value.copy(
                    segments = list,
                    currentSegmentIndex = if (list.isEmpty()) -1 else newIdx,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                )
            }
        }
    }

    /** 撤销上一步编辑：用快照覆盖本地分段并恢复当前段下标 */
    fun undoLastEdit() {
        if (!isPaidMember()) return
        val materialId = _uiState.value.material?.id ?: return
        if (undoStack.isEmpty()) return
        // The snapshot is popped before the repository write.
        val (segmentsRestore, indexRestore) = undoStack.removeLast()
        viewModelScope.launch {
            studyRepo.overwriteLocalSegments(materialId, segmentsRestore).onSuccess {
                // Snapshots are never empty, so this range is always valid.
                val newIdx = indexRestore.coerceIn(0, segmentsRestore.size - 1)
                _uiState.value = _uiState.value.copy(
                    segments = segmentsRestore,
                    currentSegmentIndex = newIdx,
                    segmentPlayRequestKey = _uiState.value.segmentPlayRequestKey + 1,
                    canUndoEdit = undoStack.isNotEmpty(),
                )
            }
        }
    }

    // "sentence" and "favorite" set interval "1" with endless repeat; "article" sets interval "1"
    // and repeats 3 times. Only setLoopMode is called on the store, so the other preset fields are
    // written to state only.
    fun setLoopMode(value: String) {
        val current = _uiState.value.playbackSettings
        val newSettings = when (value) {
            "sentence", "favorite" -> current.copy(loopMode = value, loopInterval = "1", repeatCount = "loop")
            "article" -> current.copy(loopMode = value, loopInterval = "1", repeatCount = "3")
            else -> current.copy(loopMode = value)
        }
        _uiState.value = _uiState.value.copy(playbackSettings = newSettings)
        viewModelScope.launch { playbackSettingsStore.setLoopMode(value) }
    }

    // State updates first so the UI reacts at once, and the store write follows in the background;
    // the setters below work the same way.
    fun setLoopInterval(value: String) {
        _uiState.value = _uiState.value.copy(
            playbackSettings = _uiState.value.playbackSettings.copy(loopInterval = value),
        )
        viewModelScope.launch { playbackSettingsStore.setLoopInterval(value) }
    }

    fun setSpeed(value: String) {
        _uiState.value = _uiState.value.copy(
            playbackSettings = _uiState.value.playbackSettings.copy(speed = value),
        )
        viewModelScope.launch { playbackSettingsStore.setSpeed(value) }
    }

    fun setRepeatCount(value: String) {
        _uiState.value = _uiState.value.copy(
            playbackSettings = _uiState.value.playbackSettings.copy(repeatCount = value),
        )
        viewModelScope.launch { playbackSettingsStore.setRepeatCount(value) }
    }

    fun setTextMode(value: String) {
        _uiState.value = _uiState.value.copy(
            playbackSettings = _uiState.value.playbackSettings.copy(textMode = value),
        )
        viewModelScope.launch { playbackSettingsStore.setTextMode(value) }
    }

    // After a successful tag update, the material is refetched by the given id and replaces the
    // material in state; if the refetch fails, the old material stays.
    fun updateTags(materialId: Long, names: List<String>) {
        viewModelScope.launch {
            studyRepo.updateMaterialTags(materialId, names).onSuccess {
                val matResult = studyRepo.getMaterial(materialId)
                if (matResult.isSuccess) {
                    _uiState.value = _uiState.value.copy(material = matResult.getOrNull())
                }
            }
        }
    }
}
