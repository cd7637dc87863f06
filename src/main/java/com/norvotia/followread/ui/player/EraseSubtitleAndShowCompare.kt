package com.norvotia.followread.ui.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norvotia.followread.api.models.Segment

// Erases subtitles from the cropped frame and opens the comparison sheet,
// falling back to the uncleaned image when erasing yields nothing
internal suspend fun eraseSubtitleAndShowCompare(
    segments: List<Segment>,
    context: Context,
    outUri: Uri,
    uiState: State<FollowReadUiState>,
    subtitleEraseDebugOverlay: State<Boolean>,
    processingSubtitleErase: MutableState<Boolean>,
    compareCleanedUri: MutableState<Uri?>,
    showSubtitleCompareSheet: MutableState<Boolean>
) {
    val expected = buildExpectedSubtitleTexts(
        segments,
        uiState.value.currentSegmentIndex,
        5
    )
    val cleanedUri: Uri? = eraseSubtitleQuickBeta(
        context,
        outUri,
        subtitleEraseDebugOverlay.value,
        expected
    )
    // Cleared only after erasing returns, so the flag covers the whole erase step.
    processingSubtitleErase.value = false
    // A null erase result falls back to the uncleaned crop, so the sheet always has an image.
    compareCleanedUri.value = cleanedUri ?: outUri
    showSubtitleCompareSheet.value = true
}
