/*
 * Immutable snapshot of the dubbing player screen: loaded material, its segments, playback URL,
 * current segment index, load and error status, and recordings.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Segment

/**
 * Every default describes an idle, empty screen: nothing loaded, index 0, no error, no recordings,
 * zero persisted duration.
 */
data class DubbingUiState(
    val material: Material? = null,
    val segments: List<Segment> = emptyList(),
    val playUrl: String? = null,
    val currentIndex: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val userRecordings: Map<Int, String> = emptyMap(),
    /** 已保存的跟读文件路径，可为 null */
    val persistedDubbingPaths: List<String>? = null,
    val persistedDubbingDurationMs: Long = 0
)
