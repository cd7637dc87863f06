/*
 * Exposes one read-only StateFlow of list-screen state and fills it from StudyRepository, starting
 * a tag fetch and a material fetch with null tag ids on construction. loadMaterials records the
 * chosen tag ids and cancels any running load or refresh, so a stale response cannot overwrite
 * newer state. refreshMaterials re-fetches for the recorded ids, cancelling only an earlier
 * refresh, and sets isRefreshing instead of isLoading. Each update copies the current state value.
 */
package com.norvotia.followread.ui.material

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MaterialListViewModel(
    private val studyRepo: StudyRepository
) : ViewModel() {
    private val logTag = "MaterialListRefresh"
    /**
     * Each holds the latest launched fetch so the next call can cancel it.
     */
    private var loadJob: Job? = null
    private var refreshJob: Job? = null

    private val _uiState = MutableStateFlow(MaterialListUiState())
    val uiState: StateFlow<MaterialListUiState> = _uiState.asStateFlow()

    init {
        loadTags()
        loadMaterials()
    }

    fun loadTags() {
        viewModelScope.launch {
            // A failed tag fetch leaves tags unchanged and sets no error.
            studyRepo.getTags().onSuccess { tags ->
                _uiState.value = _uiState.value.copy(tags = tags)
            }
        }
    }

    fun loadMaterials(tagIds: List<Long>? = null) {
        loadJob?.cancel()
        // Cancelling the refresh too stops a refresh begun under old tag ids from replacing the
        // newly filtered items.
        refreshJob?.cancel()
        loadJob = viewModelScope.launch {
            // Storing selectedTagIds here lets refreshMaterials repeat the same filter.
            _uiState.value = _uiState.value.copy(isLoading = true, isRefreshing = false, selectedTagIds = tagIds, error = null)
            studyRepo.getMaterials(tagIds = tagIds).onSuccess { (items, total) ->
                _uiState.value = _uiState.value.copy(items = items, total = total, isLoading = false, isRefreshing = false)
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(isLoading = false, isRefreshing = false, error = e.message)
            }
        }
    }

    fun refreshMaterials() {
        // Read at call time, before the coroutine starts.
        val tagIds = _uiState.value.selectedTagIds
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            Log.i(logTag, "refreshMaterials start tagIds=$tagIds")
            _uiState.value = _uiState.value.copy(isRefreshing = true, error = null)
            studyRepo.getMaterials(tagIds = tagIds).onSuccess { (items, total) ->
                Log.i(logTag, "refreshMaterials success items=${items.size} total=$total")
                _uiState.value = _uiState.value.copy(
                    items = items,
                    total = total,
                    isRefreshing = false
                )
            }.onFailure { e ->
                Log.e(logTag, "refreshMaterials failed: ${e.message}", e)
                // Items and total from the last success stay on screen; only the error is set.
                _uiState.value = _uiState.value.copy(isRefreshing = false, error = e.message)
            }
        }
    }
}
