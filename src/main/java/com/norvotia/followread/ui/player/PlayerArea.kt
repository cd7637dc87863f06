/*
 * Drives a shared ExoPlayer for segment-based follow-reading and draws the 200dp player box around
 * it. There are three loop modes: "article" plays the whole media and repeats it, while "sentence"
 * and "favorite" load the media, seek to one segment and pause at its padded end. Load effects
 * write the active segment window (start, end, mode). A 35ms polling effect reads that window,
 * pauses at the end, and hands replays to scheduleAfterInterval. Replays are guarded by
 * segmentPauseHandlingPending and the single loopIntervalJob slot. Other polling effects report
 * the position and pick the illustration shown when the media has no video track.
 */
package com.norvotia.followread.ui.player

import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ImageRequest
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.SegmentIllustrationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerArea(
    exoPlayer: ExoPlayer,
    uiState: FollowReadUiState,
    viewModel: FollowReadViewModel?,
    playbackSpeed: Float = 1.0f,
    loopMode: String = "sentence",
    onPositionSec: (Double) -> Unit = {},
    onLandscapeClick: () -> Unit = {},
    onLandscapeButtonRect: ((Rect) -> Unit)? = null,
    isLandscape: Boolean = false,
    showLandscapeButton: Boolean = true,
    onAdjustmentPlayOnceFinished: (() -> Unit)? = null,
    onSettingsClick: (() -> Unit)? = null,
    onSettingsButtonRect: ((Rect) -> Unit)? = null,
    remoteOnlyBlackScreen: Boolean = false,
    castRemoteOnly: Boolean = false,
    keepPreviousIllustrationWhenMissing: Boolean = false,
    positionWhenEnded: (Segment) -> Double = { it.endSec },
    segmentEndPaddingMs: Long = 0L,
    segmentEndCrossNextMs: Long = 0L
) {
    val context = LocalContext.current
    val illustrationStore = remember {
        SegmentIllustrationStore(context.applicationContext)
    }
    val playUrl = uiState.playUrl
    val repeatCount = uiState.playbackSettings.repeatCount
    val loopIntervalSec = uiState.playbackSettings.loopInterval
    // Parses the interval text as seconds, clamps negatives to zero and converts to ms. For
    // example, "1.5" gives 1500, while "-2" and unparsable text both give 0.
    val loopIntervalMs = (loopIntervalSec.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f).let { (it * 1000f).toLong() }
    val mainScope = rememberCoroutineScope()

    // Any other mode, including "article", yields an empty list, so the sentence load effect and
    // its replay path never act in article mode.
    val effectiveSegments = remember(uiState.segments, loopMode) {
        when (loopMode) {
            "favorite" -> uiState.segments.filter { it.isNotProficient }
            "sentence" -> uiState.segments
            else -> emptyList()
        }
    }
    // Counts finished plays of the current segment, or of the whole article. It is compared
    // against the parsed repeatCount.
    var segmentPlayCount by remember { mutableStateOf(0) }
    var activeSegmentStartMs by remember { mutableStateOf<Long?>(null) }
    var activeSegmentEndMs by remember { mutableStateOf<Long?>(null) }
    var activeSegmentMode by remember { mutableStateOf<String?>(null) }
    // Kept as MutableState objects rather than only delegated vars so the top-level
    // scheduleAfterInterval can read and write the same state.
    val segmentPauseHandlingPendingState = remember { mutableStateOf(false) }
    var segmentPauseHandlingPending by segmentPauseHandlingPendingState
    val loopIntervalJobState = remember { mutableStateOf<Job?>(null) }
    var loopIntervalJob by loopIntervalJobState

    // Drops a pending delayed replay so it cannot seek or resume after the segment, request or
    // play state has changed.
    fun cancelPendingLoopInterval() {
        loopIntervalJob?.cancel()
        loopIntervalJob = null
    }

    // Binds this composable's interval, scope, player, view model and state holders so callers
    // pass only the action.
    fun scheduleAfterInterval(alsoAllowExoPlayWhenReady: Boolean = false, action: () -> Unit) =
        scheduleAfterInterval(
            loopIntervalMs, mainScope, loopIntervalJobState, exoPlayer,
            viewModel, segmentPauseHandlingPendingState, alsoAllowExoPlayWhenReady, action
        )

    // A new segment, a new play request or a mode switch abandons any pending replay and its
    // pending flag. The play count is kept in article mode because there it counts whole-article
    // plays.
    LaunchedEffect(uiState.currentSegmentIndex, uiState.segmentPlayRequestKey, loopMode) {
        cancelPendingLoopInterval()
        segmentPauseHandlingPending = false
        if (loopMode != "article") segmentPlayCount = 0
    }
    // In article mode the count restarts only when the segment index, mode or repeat setting
    // changes.
    LaunchedEffect(uiState.currentSegmentIndex, loopMode, repeatCount) {
        if (loopMode == "article") segmentPlayCount = 0
    }
    // Pausing cancels a queued replay and re-arms the boundary check.
    LaunchedEffect(uiState.isPlaying) {
        if (!uiState.isPlaying) {
            cancelPendingLoopInterval()
            if (segmentPauseHandlingPending) segmentPauseHandlingPending = false
        }
    }

    val playSegmentOnceInArticleMode = uiState.playSegmentOnceInArticleMode
    val playOnceInAdjustmentMode = uiState.playOnceInAdjustmentMode
    val segmentsForArticle = uiState.segments
    val currentPublicIdForIllustration = uiState.material?.publicId ?: ""
    var displaySegmentId by remember { mutableStateOf<Long?>(null) }
    // Keyed on the material id, so switching material starts with no illustration instead of
    // showing the previous material's image.
    var currentIllustrationUri by remember(currentPublicIdForIllustration) { mutableStateOf<Uri?>(null) }
    var lastNonNullIllustrationUri by remember(currentPublicIdForIllustration) { mutableStateOf<Uri?>(null) }
    var hasVideoTrack by remember { mutableStateOf<Boolean?>(null) }
    // Resolves the illustration for the displayed segment. lastNonNullIllustrationUri is what gets
    // drawn. With keepPreviousIllustrationWhenMissing set, a segment without an image keeps
    // showing the last found image; otherwise the box is cleared.
    LaunchedEffect(currentPublicIdForIllustration, displaySegmentId) {
        if (currentPublicIdForIllustration.isBlank()) {
            currentIllustrationUri = null
            lastNonNullIllustrationUri = null
            return@LaunchedEffect
        }
        val seg = displaySegmentId ?: run {
            currentIllustrationUri = null
            if (!keepPreviousIllustrationWhenMissing) {
                lastNonNullIllustrationUri = null
            }
            return@LaunchedEffect
        }
        currentIllustrationUri = illustrationStore.getUri(currentPublicIdForIllustration, seg)
        if (currentIllustrationUri != null) lastNonNullIllustrationUri = currentIllustrationUri
        else if (!keepPreviousIllustrationWhenMissing) lastNonNullIllustrationUri = null
    }

    // Recomputes the displayed segment every 120ms. In article mode it comes from the player
    // position, because segments change without the index changing; in other modes it comes from
    // the selected index.
    LaunchedEffect(
        loopMode,
        uiState.currentSegmentIndex,
        uiState.segments,
        uiState.segmentPlayRequestKey,
        uiState.isAdjustmentMode,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        while (true) {
            val isArticleMode = loopMode == "article" && !uiState.isAdjustmentMode
            displaySegmentId = if (isArticleMode) {
                val segList = uiState.segments
                // Once playback has ended the position may not fall in any segment, so the last
                // segment is shown.
                if (exoPlayer.playbackState == Player.STATE_ENDED && segList.isNotEmpty()) {
                    segList.last().id
                } else {
                    val posSec = exoPlayer.currentPosition / 1000.0
                    // Takes the first segment containing the position, else the last one started
                    // before it, else index 0. With segments 0–2s and 3–5s, a position of 2.5s
                    // falls in a gap and selects the first segment.
                    val idx = segList.indexOfFirst { posSec >= it.startSec && posSec <= it.endSec }
                        .takeIf { it >= 0 } ?: segList.indexOfLast { it.startSec <= posSec }.takeIf { it >= 0 } ?: 0
                    segList.getOrNull(idx)?.id
                }
            } else {
                uiState.segments.getOrNull(uiState.currentSegmentIndex)?.id
            }
            delay(120L)
        }
    }

    // Prefetch the illustrations of the neighbouring segments.
    LaunchedEffect(displaySegmentId, currentPublicIdForIllustration, uiState.segments) {
        if (currentPublicIdForIllustration.isBlank()) return@LaunchedEffect
        val segList = uiState.segments
        if (segList.isEmpty()) return@LaunchedEffect
        // Nothing is prefetched while the displayed id is null or not in the list.
        val idx = segList.indexOfFirst { it.id == displaySegmentId }
        if (idx < 0) return@LaunchedEffect
        val imageLoader = Coil.imageLoader(context)
        // Only the previous and next segments are warmed in Coil's cache. Indexes outside the list
        // are skipped by getOrNull.
        listOf(idx - 1, idx + 1).forEach { i ->
            val seg = segList.getOrNull(i) ?: return@forEach
            illustrationStore.getUri(currentPublicIdForIllustration, seg.id)?.let { uri ->
                imageLoader.enqueue(ImageRequest.Builder(context).data(uri).build())
            }
        }
    }

    // The listener captures these values. Listing them as keys re-registers a fresh listener
    // whenever one changes, and onDispose removes the stale one, so only one listener is attached
    // at a time.
    DisposableEffect(
        exoPlayer,
        repeatCount,
        loopMode,
        loopIntervalMs,
        effectiveSegments,
        uiState.currentSegmentIndex,
        playSegmentOnceInArticleMode,
        playOnceInAdjustmentMode,
        segmentsForArticle,
        uiState.isAdjustmentMode,
        castRemoteOnly
    ) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the end of the media matters here. Sentence and favorite segments normally
                // stop earlier through the boundary poll, so this covers segments that reach the
                // end of the file.
                if (playbackState != Player.STATE_ENDED) return
                if (castRemoteOnly) return
                // In adjustment mode the end is reported only for a play-once request and never
                // loops.
                if (uiState.isAdjustmentMode) {
                    if (playOnceInAdjustmentMode) onAdjustmentPlayOnceFinished?.invoke()
                    return
                }
                // A single segment played inside article mode reports its end time and does not
                // count toward article repeats.
                if (loopMode == "article" && playSegmentOnceInArticleMode != null) {
                    segmentsForArticle.getOrNull(playSegmentOnceInArticleMode)?.let { seg ->
                        viewModel?.onSegmentOnceInArticleFinished(seg.endSec)
                    }
                    return
                }
                when (loopMode) {
                    "article" -> {
                        // "loop" means unlimited plays. Otherwise the number is clamped to at
                        // least 1, so "0" and non-numeric text both give 1 play.
                        val maxPlays = if (repeatCount == "loop") Int.MAX_VALUE else (repeatCount.toIntOrNull()?.coerceAtLeast(1) ?: 1)
                        // Passes alsoAllowExoPlayWhenReady = true so the repeat still runs when
                        // the view model does not report intended playback but the player's
                        // playWhenReady is still true.
                        scheduleAfterInterval(alsoAllowExoPlayWhenReady = true) {
                            // With repeatCount "2", the first end makes the count 1, which is
                            // below 2, so playback seeks to 0 and plays again. The second end
                            // makes it 2, so it resets to 0 and stops.
                            segmentPlayCount++
                            if (segmentPlayCount < maxPlays) {
                                exoPlayer.seekTo(0)
                                exoPlayer.play()
                            } else {
                                segmentPlayCount = 0
                            }
                        }
                    }
                    "sentence", "favorite" -> {
                        segmentPlayCount = 0
                        viewModel?.onSegmentPlaybackEnded()
                    }
                    else -> {}
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    // Tracks whether the media has video. The value is null while no track groups are known, true
    // with at least one non-empty video group, and false otherwise. Only false shows the
    // illustration, which avoids flashing an image before tracks load.
    DisposableEffect(exoPlayer) {
        fun hasVideo(): Boolean? {
            val groups = exoPlayer.currentTracks.groups
            if (groups.isEmpty()) return null
            return groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
        }

        hasVideoTrack = hasVideo()
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                val groups = tracks.groups
                hasVideoTrack = if (groups.isEmpty()) null else groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    // Reports the playback position every 100ms after an initial 100ms wait.
    LaunchedEffect(
        exoPlayer,
        uiState.currentSegmentIndex,
        uiState.segments,
        loopMode,
        uiState.isAdjustmentMode,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        delay(100L)
        while (true) {
            val currentIdx = uiState.currentSegmentIndex
            val segList = uiState.segments
            val rawSec = exoPlayer.currentPosition / 1000.0
            // While ended, the raw position may lie past the segment of interest, so
            // positionWhenEnded maps it. The last segment is used in article mode and the current
            // one in other modes; by default this reports the segment's endSec.
            val posToReport = when {
                uiState.isAdjustmentMode -> rawSec
                loopMode == "article" && exoPlayer.playbackState == Player.STATE_ENDED ->
                    segList.lastOrNull()?.let { positionWhenEnded(it) } ?: rawSec
                loopMode != "article" && exoPlayer.playbackState == Player.STATE_ENDED && currentIdx in segList.indices ->
                    positionWhenEnded(segList[currentIdx])
                else -> rawSec
            }
            onPositionSec(posToReport)
            delay(100L)
        }
    }

    // Adjustment mode loads the whole media without seeking or starting it. Starting is left to
    // the play-state effect, which skips adjustment mode, so something else must start playback.
    LaunchedEffect(playUrl, uiState.isAdjustmentMode, castRemoteOnly) {
        if (castRemoteOnly) return@LaunchedEffect
        if (uiState.isAdjustmentMode && playUrl != null) {
            exoPlayer.setMediaItem(MediaItem.Builder().setUri(playUrl).build())
            exoPlayer.prepare()
        }
    }

    // Loads media for article mode. It either plays one segment of the article, when
    // playSegmentOnceInArticleMode holds an index, or plays the whole article, optionally resuming
    // from resumeArticleFromSec.
    LaunchedEffect(
        playUrl,
        loopMode,
        uiState.playSegmentOnceInArticleMode,
        uiState.resumeArticleFromSec,
        uiState.segments,
        uiState.isAdjustmentMode,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        if (uiState.isAdjustmentMode) return@LaunchedEffect
        if (loopMode != "article") return@LaunchedEffect
        val url = playUrl ?: return@LaunchedEffect
        val segOnce = uiState.playSegmentOnceInArticleMode
        val resumeSec = uiState.resumeArticleFromSec
        if (segOnce != null && uiState.segments.isNotEmpty()) {
            segmentPlayCount = 0
            uiState.segments.getOrNull(segOnce)?.let { seg ->
                val startMs = (maxOf(seg.startSec * 1000, 0.0)).toLong()
                val endMsRaw = (seg.endSec * 1000).toLong()
                val endMsWithPad0 = endMsRaw + maxOf(segmentEndPaddingMs, 0L)
                val nextSegOnce = uiState.segments.getOrNull(segOnce + 1)
                val hardStopMsOnce = nextSegOnce?.let { n ->
                    val nextStartMs = (n.startSec * 1000).toLong() + maxOf(segmentEndCrossNextMs, 0L)
                    maxOf(nextStartMs, endMsRaw)
                }
                // The end is padded but capped at the next segment's start plus the cross-next
                // allowance, and it never falls before the segment's own end. For example, with
                // end 5.0s, 300ms padding and next start 5.2s, the values are 5300 capped to 5200,
                // then max with 5000, giving 5200.
                val endMsWithPad = if (hardStopMsOnce != null) maxOf(minOf(endMsWithPad0, hardStopMsOnce), endMsRaw) else maxOf(endMsWithPad0, endMsRaw)
                exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).build())
                exoPlayer.prepare()
                exoPlayer.seekTo(startMs)
                exoPlayer.playWhenReady = true
                activeSegmentStartMs = startMs
                activeSegmentEndMs = endMsWithPad
                // "article_once" tells the boundary poll to report completion instead of looping.
                activeSegmentMode = "article_once"
                segmentPauseHandlingPending = false
            }
        } else if (segOnce == null) {
            segmentPlayCount = 0
            exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).build())
            exoPlayer.prepare()
            if (resumeSec != null) {
                exoPlayer.seekTo((resumeSec * 1000).toLong())
            }
            // A resume request forces playback; otherwise the current play state is kept.
            exoPlayer.playWhenReady = resumeSec != null || uiState.isPlaying
            // Clearing the window stops the boundary poll from cutting the whole-article playback.
            activeSegmentStartMs = null
            activeSegmentEndMs = null
            activeSegmentMode = null
            segmentPauseHandlingPending = false
        }
    }

    // Records the last sentence load as (index, segment id, request key). Entering sentence or
    // favorite mode clears it so the first load always happens.
    var lastSentenceLoadKey by remember { mutableStateOf<Triple<Int, Long, Long>?>(null) }
    LaunchedEffect(loopMode) {
        if (loopMode == "sentence" || loopMode == "favorite") {
            lastSentenceLoadKey = null
        }
    }

    // Loads and seeks to the current segment in sentence and favorite modes.
    LaunchedEffect(
        uiState.currentSegmentIndex,
        uiState.segmentPlayRequestKey,
        uiState.isAdjustmentMode,
        uiState.playOnceInAdjustmentMode,
        playUrl,
        loopMode,
        effectiveSegments.size,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        if (loopMode != "sentence" && loopMode != "favorite") return@LaunchedEffect
        if (uiState.isAdjustmentMode) return@LaunchedEffect
        if (effectiveSegments.isEmpty()) return@LaunchedEffect
        val url = playUrl ?: return@LaunchedEffect
        val idx = uiState.currentSegmentIndex
        val seg = uiState.segments.getOrNull(idx) ?: return@LaunchedEffect
        // In favorite mode a selected segment that is already proficient is not loaded.
        if (effectiveSegments.none { it.id == seg.id }) return@LaunchedEffect

        val loadKey = Triple(idx, seg.id, uiState.segmentPlayRequestKey)
        // The effect also restarts on adjustment, URL or list-size changes. The key check stops
        // those restarts from reseeking unless the index, segment or play request actually
        // changed.
        if (lastSentenceLoadKey == loadKey) return@LaunchedEffect
        lastSentenceLoadKey = loadKey

        val prevSeg = uiState.segments.getOrNull(idx - 1)
        // When the previous segment ends after this one starts, playback starts at the previous
        // end to skip the overlap. For example, a previous end of 3.4s and a start of 3.2s seeks
        // to 3.4s.
        val seekFromSec = if (prevSeg != null && prevSeg.endSec > seg.startSec) prevSeg.endSec else seg.startSec
        val startMs = (maxOf(seekFromSec * 1000, 0.0)).toLong()
        val endMsRaw = (seg.endSec * 1000).toLong()
        val endMsWithPad0 = endMsRaw + maxOf(segmentEndPaddingMs, 0L)
        val nextSeg = uiState.segments.getOrNull(idx + 1)
        val hardStopMs = nextSeg?.let { n ->
            val nextStartMs = (n.startSec * 1000).toLong() + maxOf(segmentEndCrossNextMs, 0L)
            maxOf(nextStartMs, endMsRaw)
        }
        val endMsWithPad = if (hardStopMs != null) maxOf(minOf(endMsWithPad0, hardStopMs), endMsRaw) else maxOf(endMsWithPad0, endMsRaw)
        exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).build())
        exoPlayer.prepare()
        exoPlayer.seekTo(startMs)
        // The segment is loaded but plays only if the UI is in a playing state.
        exoPlayer.playWhenReady = uiState.isPlaying
        activeSegmentStartMs = startMs
        activeSegmentEndMs = endMsWithPad
        activeSegmentMode = loopMode
        segmentPauseHandlingPending = false
    }

    // Enforces the active segment's end every 35ms. It restarts whenever the window or the repeat
    // inputs change, so the captured startMs and effectiveSegments stay current.
    LaunchedEffect(
        loopMode,
        loopIntervalSec,
        uiState.currentSegmentIndex,
        uiState.segmentPlayRequestKey,
        uiState.playSegmentOnceInArticleMode,
        uiState.isAdjustmentMode,
        activeSegmentStartMs,
        activeSegmentEndMs,
        activeSegmentMode,
        repeatCount,
        effectiveSegments,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        if (uiState.isAdjustmentMode) return@LaunchedEffect
        delay(35L)
        while (true) {
            val endMs = activeSegmentEndMs
            val startMs = activeSegmentStartMs
            val mode = activeSegmentMode
            // The pending flag blocks re-entry while a replay is queued, because the paused
            // position stays past endMs.
            if (endMs != null && startMs != null && mode != null && !segmentPauseHandlingPending) {
                if (exoPlayer.isPlaying && exoPlayer.currentPosition >= endMs) {
                    // Pause right away to avoid playing into the next segment boundary.
                    exoPlayer.pause()
                    // Set before the mode branch so the next tick ignores this boundary until the
                    // replay or completion path clears it.
                    segmentPauseHandlingPending = true
                    when (mode) {
                        "sentence", "favorite" -> {
                            if (effectiveSegments.isEmpty()) {
                                segmentPlayCount = 0
                                viewModel?.onSegmentPlaybackEnded()
                                segmentPauseHandlingPending = false
                            } else {
                                // Same repeat parsing as article mode: "loop" means unlimited, and
                                // anything else is clamped to at least 1 play.
                                val maxPlays = if (repeatCount == "loop") Int.MAX_VALUE else (repeatCount.toIntOrNull()?.coerceAtLeast(1) ?: 1)
                                // Runs only if the view model still intends playback. Otherwise
                                // scheduleAfterInterval just clears the pending flag.
                                scheduleAfterInterval {
                                    segmentPlayCount++
                                    if (segmentPlayCount < maxPlays) {
                                        // Replays from the seek start, which may be the previous
                                        // segment's end rather than this segment's startSec.
                                        exoPlayer.seekTo(startMs)
                                        exoPlayer.play()
                                        segmentPauseHandlingPending = false
                                    } else {
                                        segmentPlayCount = 0
                                        viewModel?.onSegmentPlaybackEnded()
                                        segmentPauseHandlingPending = false
                                    }
                                }
                            }
                        }
                        "article_once" -> {
                            val segOnce = uiState.playSegmentOnceInArticleMode
                            segOnce?.let { uiState.segments.getOrNull(it) }?.let { seg ->
                                viewModel?.onSegmentOnceInArticleFinished(seg.endSec)
                            }
                            // Clearing the window ends boundary checks until the next load sets a
                            // new one.
                            activeSegmentStartMs = null
                            activeSegmentEndMs = null
                            activeSegmentMode = null
                            segmentPauseHandlingPending = false
                        }
                        else -> segmentPauseHandlingPending = false
                    }
                }
            }
            delay(35L)
        }
    }

    // Speed is applied only to local playback. Cast mode leaves the player untouched.
    LaunchedEffect(playbackSpeed, castRemoteOnly) {
        if (castRemoteOnly) return@LaunchedEffect
        exoPlayer.setPlaybackSpeed(playbackSpeed)
    }

    // Mirrors the UI's play state onto playWhenReady. Playing after the media has ended restarts
    // from 0.
    LaunchedEffect(
        uiState.isPlaying,
        uiState.playSegmentOnceInArticleMode,
        loopMode,
        uiState.isAdjustmentMode,
        uiState.playOnceInAdjustmentMode,
        castRemoteOnly
    ) {
        if (castRemoteOnly) return@LaunchedEffect
        if (uiState.isAdjustmentMode) return@LaunchedEffect
        // Play-once in article mode manages playWhenReady itself in its load effect, so this
        // effect stays out of it.
        if (loopMode == "article" && uiState.playSegmentOnceInArticleMode != null) return@LaunchedEffect
        if (uiState.isPlaying) {
            if (exoPlayer.playbackState == Player.STATE_ENDED) {
                exoPlayer.seekTo(0)
            }
            exoPlayer.playWhenReady = true
        } else {
            exoPlayer.playWhenReady = false
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().height(200.dp),
        color = Color.Black
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // When playing only on a remote screen, a centred two-line notice replaces the video
            // surface.
            if (remoteOnlyBlackScreen) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(text = "正在投屏中", color = Color.White)
                        Text(
                            text = "画面在电视端播放，手机可继续做控制",
                            color = Color.White.copy(alpha = 0.82f)
                        )
                    }
                }
            } else if (!isLandscape) {
                // The PlayerView is created once in portrait, without its own controls, and bound
                // to the shared player.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            player = exoPlayer
                            setBackgroundColor(AndroidColor.BLACK)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
            // No PlayerView is shown here in landscape.
            if (hasVideoTrack == false && !remoteOnlyBlackScreen && !castRemoteOnly) {
                // Shown only when tracks are known and none is video, and only for local playback.
                // resetKey falls back to the play URL when no material id exists.
                StableIllustrationAsyncImage(
                    uri = lastNonNullIllustrationUri,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = "断句配图",
                    contentScale = ContentScale.Fit,
                    resetKey = currentPublicIdForIllustration.ifBlank { playUrl ?: "" },
                    keepCommittedWhenTargetNull = keepPreviousIllustrationWhenMissing
                )
            }
            // The settings button's bounds in root coordinates are reported on every layout pass,
            // for callers that need its position.
            if (onSettingsClick != null) {
                IconButton(
                    onClick = onSettingsClick,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .onGloballyPositioned { coordinates ->
                            onSettingsButtonRect?.invoke(coordinates.boundsInRoot())
                        }
                ) { Text(text = "⚙") }
            }
            // The fullscreen toggle reports its bounds the same way, and its icon changes with
            // isLandscape.
            if (showLandscapeButton) {
                IconButton(
                    onClick = onLandscapeClick,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .onGloballyPositioned { coordinates ->
                            onLandscapeButtonRect?.invoke(coordinates.boundsInRoot())
                        }
                ) { PlayerAreaFullscreenIcon(isLandscape) }
            }
        }
    }
}

// Runs the action after the loop interval, unless playback is no longer wanted by then.
internal fun scheduleAfterInterval(
    loopIntervalMs: Long,
    mainScope: CoroutineScope,
    loopIntervalJob: MutableState<Job?>,
    exoPlayer: ExoPlayer,
    viewModel: FollowReadViewModel?,
    segmentPauseHandlingPending: MutableState<Boolean>,
    alsoAllowExoPlayWhenReady: Boolean = false,
    action: () -> Unit
) {
    // With no view model, the action always runs. Otherwise it runs if the view model intends
    // playback, or, when allowed, if the player itself still has playWhenReady set.
    fun shouldRun(): Boolean {
        if (viewModel?.isPlaybackIntended() ?: true) return true
        return alsoAllowExoPlayWhenReady && exoPlayer.playWhenReady
    }

    // Only one delayed replay may be pending, so scheduling a new one cancels the previous one.
    loopIntervalJob.value?.cancel()
    loopIntervalJob.value = null
    // A zero interval runs the action synchronously in the caller's frame, without a coroutine.
    if (loopIntervalMs <= 0L) {
        if (!shouldRun()) {
            // Clearing the pending flag when skipping lets the boundary poll react again later.
            segmentPauseHandlingPending.value = false
            return
        }
        action()
    } else {
        loopIntervalJob.value = mainScope.launch {
            try {
                delay(loopIntervalMs)
                if (!shouldRun()) {
                    segmentPauseHandlingPending.value = false
                    return@launch
                }
                action()
            } finally {
                // Clears the job slot whether the delay completes or the job is cancelled.
                loopIntervalJob.value = null
            }
        }
    }
}
