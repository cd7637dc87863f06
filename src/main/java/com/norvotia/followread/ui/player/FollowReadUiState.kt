/*
 * Holds the follow-read player's state in one immutable value: material, segments and tags,
 * playback position and settings, loading and error status, local download status, adjustment-mode
 * flags and completion flags.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.api.models.Tag
import com.norvotia.followread.data.PlaybackSettings

/**
 * As a data class, it is changed through copy() and compared on every field. With all defaults,
 * nothing is loaded, and currentSegmentIndex is -1, below any valid index into segments.
 */
data class FollowReadUiState(
    val material: Material? = null,
    /** 播放用 URL */
    val playUrl: String? = null,
    val segments: List<Segment> = emptyList(),
    val currentSegmentIndex: Int = -1,
    val isPlaying: Boolean = false,
    /** 段落播放请求标识 */
    val segmentPlayRequestKey: Long = 0L,
    /** 播放相关配置 */
    val playbackSettings: PlaybackSettings = PlaybackSettings(),
    val tags: List<Tag> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasLocalFile: Boolean = false,
    val isDownloadingToLocal: Boolean = false,
    val isAdjustmentMode: Boolean = false,
    /** 文章模式下播放一次的段落 */
    val playSegmentOnceInArticleMode: Int? = null,
    /** 文章恢复播放的起始秒数 */
    val resumeArticleFromSec: Double? = null,
    /** 调音模式下播放一次 */
    val playOnceInAdjustmentMode: Boolean = false,
    /** 调音模式下是否有可撤销的编辑 */
    val canUndoEdit: Boolean = false,
    /** 配音完成标志 */
    val dubbingDone: Boolean = false,
    /** 跟读完成标志 */
    val followReadDone: Boolean = false
)
