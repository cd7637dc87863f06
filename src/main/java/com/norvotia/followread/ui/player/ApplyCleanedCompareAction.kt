/*
 * Callback for the subtitle compare sheet's apply-cleaned choice: when invoked it hands the
 * cleaned URI as the new illustration and the original URI as the old one to
 * applyIllustrationUriToCurrentSegment, along with the shared segment and illustration state, then
 * closes the sheet.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

import kotlinx.coroutines.CoroutineScope

/** 字幕对比 sheet：应用清洗版 — `applyIllustrationUriToCurrentSegment` + 关 sheet。 */
internal class ApplyCleanedCompareAction(
    private val compareCleanedUri: MutableState<Uri?>,
    private val compareOriginalUri: MutableState<Uri?>,
    private val coroutineScope: CoroutineScope,
    private val pendingCaptureSegmentId: MutableState<Long?>,
    private val segmentIllustrations: MutableState<Map<Long, Uri>>,
    private val context: Context,
    private val segments: List<Segment>,
    private val showSubtitleCompareSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // compareCleanedUri must be non-null here; the !! throws NullPointerException otherwise,
        // and then the sheet is not closed either.
        applyIllustrationUriToCurrentSegment(
            coroutineScope = coroutineScope,
            pendingCaptureSegmentId = pendingCaptureSegmentId,
            segmentIllustrationsState = segmentIllustrations,
            context = context,
            segments = segments,
            newUri = compareCleanedUri.value!!,
            oldUri = compareOriginalUri.value,
        )
        showSubtitleCompareSheet.value = false
    }
}
