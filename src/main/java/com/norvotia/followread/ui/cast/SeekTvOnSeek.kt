/*
 * Handles a seek request from the TV cast screen by updating local state at once and then seeking
 * the TV in the background. The clamped position and the elapsed-realtime clock are stored as an
 * anchor pair. The segment index is recomputed from that position, so the UI shows the jump before
 * the TV answers. The session seek itself runs in a launched coroutine through SeekTvSessionTask.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.ui.player.seekToSegmentIndex
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class SeekTvOnSeek(
    private val totalMsInit: Long,
    private val segments: List<Segment>,
    private val effectiveSegments: List<Segment>,
    private val tvRemoteDisplayPosSec: Double,
    private val scope: CoroutineScope,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val castSegmentIndex: MutableState<Int>,
    private val session: TvCastSession,
    private val castStatus: MutableState<String>,
) : (Long) -> Unit {
    override fun invoke(requestMs: Long) {
        // The request is clamped once; the local anchor, segment mapping and the TV seek all
        // use the clamped value, so -500 anchors and seeks to 0.
        val clamped = requestMs.coerceIn(0L, totalMsInit)
        tvRemotePositionAnchorMs.value = clamped
        // Stamped right after the position so both anchor values describe the same moment.
        tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
        val requestSec = clamped / 1000.0
        val idx = seekToSegmentIndex(segments, effectiveSegments, requestSec)
        castSegmentIndex.value = idx
        Log.i(
            "TvCastScreen",
            "onSeekTv: requestMs=$requestMs, anchorMs=${tvRemotePositionAnchorMs.value}, mappedIdx=${castSegmentIndex.value}, displayPosSec=$tvRemoteDisplayPosSec, totalMs=$totalMsInit",
        )
        // The caller is not blocked; if the TV seek fails, the local anchor and index have already
        // changed.
        scope.launch(
            context = EmptyCoroutineContext,
            start = CoroutineStart.DEFAULT,
            block = { SeekTvSessionTask(session, clamped, castStatus).run() }
        )
    }
}
