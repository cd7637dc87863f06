/*
 * Holds the player's state as one immutable value, so a change means building a new instance, for
 * example with copy.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Segment

/**
 * Every field has a default, so FollowAlongUiState() is an empty, idle state: no material, no
 * segments, index 0, not loading and no error.
 */
data class FollowAlongUiState(
    val material: Material? = null,
    val segments: List<Segment> = emptyList(),
    val playUrl: String? = null,
    val currentIndex: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val userRecordings: Map<Int, String> = emptyMap(),
    val coreAnalysis: CoreAnalysisResponse? = null
)
