/*
 * Drives the home screen through one HomeUiState flow, where every update copies the current value
 * and changes only its own fields. Construction starts two independent loads: recent study items
 * and today's points check-in status. The recent-items load also records whether any materials
 * exist and which items already have a local media file. Check-in and download actions skip
 * repeated requests using flags in the same state, then write results or hints back into it.
 */
package com.norvotia.followread.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val studyRepo: StudyRepository,
    private val mediaCache: MediaCacheRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        loadRecent()
        loadCheckinStatus()
    }

    fun loadRecent() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Only one item is requested because only the total, or whether the first page is
            // non-empty, is read below.
            val totalMaterialsResult = studyRepo.getMaterials(page = 1, pageSize = 1)
            // Prefer the reported total, then the first page's items, then the previous state.
            val hasImportedMaterials = totalMaterialsResult.getOrNull()
                ?.let { (_, total) -> total > 0 }
                ?: totalMaterialsResult.getOrNull()
                    ?.first?.isNotEmpty()
                ?: _uiState.value.hasImportedMaterials
            val result = studyRepo.getRecentStudy()
            result
                .onSuccess {
                    // Items without a publicId are dropped, and only ids whose file the cache
                    // reports as present are kept. This set replaces the previous one rather than
                    // merging with it.
                    val localIds = it
                        .mapNotNull { item -> item.material.publicId }
                        .filter { id -> mediaCache.hasLocalFile(id) }
                        .toSet()
                    _uiState.value = _uiState.value.copy(
                        items = it,
                        hasImportedMaterials = hasImportedMaterials,
                        isLoading = false,
                        localMaterialPublicIds = localIds
                    )
                }
                .onFailure { _uiState.value = _uiState.value.copy(hasImportedMaterials = hasImportedMaterials, isLoading = false, error = it.message) }
        }
    }

    /**
     * Independent of loadRecent, so the two results can arrive in either order; each touches only
     * its own fields.
     */
    fun loadCheckinStatus() {
        viewModelScope.launch {
            studyRepo.getPointsCheckinStatus()
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        checkinStatusLoaded = true,
                        checkedToday = it.checkedToday,
                        todayRewardPoints = it.todayRewardPoints,
                        checkinContinuousDays = it.continuousDays
                    )
                }
                .onFailure {
                    // The status is marked loaded even on failure, so the screen stops waiting;
                    // checkedToday keeps its previous value. The fixed hint is used only when the
                    // error carries no message.
                    _uiState.value = _uiState.value.copy(
                        checkinStatusLoaded = true,
                        checkinHint = it.message ?: "获取打卡状态失败"
                    )
                }
        }
    }

    fun performCheckin(todayStudySeconds: Int) {
        // The check runs before the coroutine starts, so a second tap during a request, or after
        // today's check-in, does nothing.
        if (_uiState.value.checkinLoading || _uiState.value.checkedToday) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(checkinLoading = true, checkinHint = null)
            studyRepo.checkinPoints(todayStudySeconds)
                .onSuccess {
                    // checkedToday becomes true whether or not points were granted. When granted
                    // is false, the hint reports an earlier check-in instead of a reward. For
                    // example, rewardPoints 5 with granted true produces the success hint ending
                    // in +5.
                    _uiState.value = _uiState.value.copy(
                        checkinLoading = false,
                        checkedToday = true,
                        todayRewardPoints = it.rewardPoints,
                        checkinContinuousDays = it.continuousDays,
                        checkinHint = if (it.granted) "打卡成功，+${it.rewardPoints}积分" else "今日已打卡"
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        checkinLoading = false,
                        checkinHint = it.message ?: "打卡失败"
                    )
                }
        }
    }

    /**
     * The screen calls this after showing a hint, so the same hint is not shown again on the next
     * state emission.
     */
    fun consumeCheckinHint() {
        _uiState.value = _uiState.value.copy(checkinHint = null)
    }

    fun downloadToLocal(materialPublicId: String) {
        // An id that is already local or already downloading returns early. It is added to the
        // downloading set only inside the coroutine.
        if (_uiState.value.localMaterialPublicIds.contains(materialPublicId) ||
            _uiState.value.downloadingMaterialPublicIds.contains(materialPublicId)
        ) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds + materialPublicId
            )
            // The download takes two steps: resolve the play URL, then save it locally. Both
            // failure paths only clear the downloading mark and set no error.
            studyRepo.getPlayUrl(materialPublicId)
                .onSuccess { playUrl ->
                    mediaCache.downloadAndSaveToLocal(materialPublicId, playUrl)
                        .onSuccess {
                            _uiState.value = _uiState.value.copy(
                                localMaterialPublicIds = _uiState.value.localMaterialPublicIds + materialPublicId,
                                downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId
                            )
                        }
                        .onFailure {
                            _uiState.value = _uiState.value.copy(
                                downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId
                            )
                        }
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId
                    )
                }
        }
    }
}
