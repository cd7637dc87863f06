/*
 * Immutable snapshot of the home screen: study records, loading and error flags, sets of material
 * public IDs that are stored locally or downloading, and daily check-in status.
 */
package com.norvotia.followread.ui.home

import com.norvotia.followread.api.models.StudyRecordItem

/**
 * Every field has a default, so HomeUiState() is an empty, idle state, and copy() can change
 * single fields.
 */
data class HomeUiState(
    val items: List<StudyRecordItem> = emptyList(),
    val hasImportedMaterials: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val localMaterialPublicIds: Set<String> = emptySet(),
    val downloadingMaterialPublicIds: Set<String> = emptySet(),
    /** 签到请求中 */
    val checkinLoading: Boolean = false,
    /** 是否已从接口拉取过签到状态 */
    val checkinStatusLoaded: Boolean = false,
    /** 今日是否已签到 */
    val checkedToday: Boolean = false,
    /** 今日签到奖励积分 */
    val todayRewardPoints: Int = 0,
    /** 连续签到天数 */
    val checkinContinuousDays: Int = 0,
    /** 签到失败/提示文案，展示给用户 */
    val checkinHint: String? = null,
)
