/*
 * Moves TV playback to the previous effective segment when invoked, wrapping from the first
 * segment to the last. It finds the chosen segment by id in segments and reports that full index
 * through onCastSegmentIndex. It then seeks the TV to the segment start in a coroutine launched in
 * scope and reports failures through onCastStatus.
 */
package com.norvotia.followread.ui.cast

import android.util.Log
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrevSegmentClickAction(
    private val segments: List<Segment>,
    private val effectiveSegments: List<Segment>,
    private val curEffIdx: Int,
    private val logTag: String,
    private val tvRemoteDisplayPosSec: Double,
    private val onCastSegmentIndex: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val onCastStatus: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (segments.isEmpty()) return
        if (effectiveSegments.isEmpty()) return
        if (curEffIdx < 0) return
        // 循环：到第一句后，上一句跳到最后一句
        val prevEffIdx = if (curEffIdx <= 0) effectiveSegments.lastIndex else curEffIdx - 1
        val prevSeg = effectiveSegments.getOrNull(prevEffIdx) ?: return
        val fullIdx = segments.indexOfFirst { it.id == prevSeg.id }
        if (fullIdx < 0) return
        // The start time in seconds is truncated to whole milliseconds.
        val targetMs = (prevSeg.startSec * 1000).toLong()

        // tvRemoteDisplayPosSec is only logged here and does not affect which segment is chosen.
        Log.i(
            logTag,
            "prev click: curEffIdx=$curEffIdx -> prevEffIdx=$prevEffIdx, fullIdx=$fullIdx, targetMs=$targetMs, displayPosSec=$tvRemoteDisplayPosSec",
        )
        onCastSegmentIndex(fullIdx)
        scope.launch {
            runCatching { tvCastSession.seek(targetMs) }
                .onFailure { e -> onCastStatus("TV 上一句失败：${e.message}") }
        }
    }
}
