/*
 * Callback for the compare sheet's keep-original choice: it calls
 * applyIllustrationUriToCurrentSegment with the URI from compareOriginalUri and the shared segment
 * and illustration state, then hides the sheet.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

import kotlinx.coroutines.CoroutineScope

/** 字幕对比 sheet：保留原图 — `applyIllustrationUriToCurrentSegment` + 关 sheet。 */
internal class ApplyOriginalCompareAction(
    private val compareOriginalUri: MutableState<Uri?>,
    private val coroutineScope: CoroutineScope,
    private val pendingCaptureSegmentId: MutableState<Long?>,
    private val segmentIllustrations: MutableState<Map<Long, Uri>>,
    private val context: Context,
    private val segments: List<Segment>,
    private val showSubtitleCompareSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both newUri and oldUri read compareOriginalUri; a null value fails at the !! with
        // NullPointerException before anything is applied or the sheet is hidden.
        applyIllustrationUriToCurrentSegment(
            coroutineScope = coroutineScope,
            pendingCaptureSegmentId = pendingCaptureSegmentId,
            segmentIllustrationsState = segmentIllustrations,
            context = context,
            segments = segments,
            newUri = compareOriginalUri.value!!,
            oldUri = compareOriginalUri.value,
        )
        showSubtitleCompareSheet.value = false
    }
}
