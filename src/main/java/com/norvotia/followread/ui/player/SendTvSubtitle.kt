/*
 * Sends the current segment and its matching translationZh from the core analysis to the TV cast
 * session, along with the text display mode.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.cast.TvCastSession

suspend fun sendTvSubtitle(
    currentSegment: Segment?,
    tvCastingConnected: MutableState<Boolean>,
    tvRemoteOnlyMode: MutableState<Boolean>,
    coreAnalysis: MutableState<CoreAnalysisResponse?>,
    tvCastSession: TvCastSession,
    textDisplayMode: MutableState<Int>
) {
    // Nothing is sent unless casting is connected and remote-only mode is off.
    if (!tvCastingConnected.value || tvRemoteOnlyMode.value) return
    // The translation is null when there is no segment, no analysis, or no sentence whose
    // segmentId matches. The update is still sent with those nulls.
    val translation = currentSegment?.let { seg ->
        coreAnalysis.value?.sentences?.find { it.segmentId == seg.id }?.translationZh
    }
    // runCatching discards any exception from the send, so a failed update never reaches the
    // caller.
    runCatching { tvCastSession.sendSubtitleUpdate(currentSegment, translation, textDisplayMode.value) }
}
