/*
 * Fills a LazyColumn from effectiveSegments: first a hint item built from uiState when the list is
 * empty, then one row per segment drawn by a single shared ListenUnderstandItemContent. The row
 * state, the player and the view model are passed straight through to that row renderer.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment

/** LazyColumn 内容：无分段时显示占位项，随后逐段显示 */
internal class ListenUnderstandLazyContent(
    private val effectiveSegments: List<Segment>,
    private val uiState: State<FollowReadUiState>,
    private val currentEffIdx: Int,
    private val isHidden: Boolean,
    private val coreAnalysisState: MutableState<CoreAnalysisResponse?>,
    private val textDisplayModeState: MutableState<Int>,
    private val segments: List<Segment>,
    private val exoPlayer: ExoPlayer,
    private val totalDurationSec: Double,
    private val viewModel: FollowReadViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The hint is added alongside the rows, not in place of them; with an empty list, items()
        // adds zero rows, so only the hint shows.
        if (effectiveSegments.isEmpty()) {
            scope.item { ListenUnderstandHintItem(uiState) }
        }
        // Built once per invoke and reused by every row lambda, so all rows share the same
        // currentEffIdx, isHidden and player references.
        val itemContent = ListenUnderstandItemContent(effectiveSegments, currentEffIdx, isHidden, coreAnalysisState, textDisplayModeState, segments, exoPlayer, totalDurationSec, viewModel)
        // A null key makes rows keyed by position. ItemContentTypeLookup supplies the content
        // type.
        scope.items(
            effectiveSegments.size,
            null,
            ItemContentTypeLookup(effectiveSegments)
        ) { index ->
            itemContent.invoke(index)
        }
    }
}
