/*
 * Holds the state of the materials library screen and keeps it in a single StateFlow, replacing
 * the whole state through copy on every change. It loads tags and the first page of materials from
 * the study repository, filters the list by tag, tracks which materials already have a cached
 * media file and which are downloading, and emits retry failures as one-off messages. The
 * list-loading paths share a rule: when the selected tag would hide everything, or would hide the
 * material just imported, the selection falls back to "all". Downloads, retries and tag edits all
 * run in viewModelScope and write their results back into the same state.
 */
package com.norvotia.followread.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.requirePublicId
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.importsession.ImportFlowLog
import com.norvotia.followread.importsession.MaterialImportSession
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val studyRepo: StudyRepository,
    private val mediaCache: MediaCacheRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    /** 重试等操作失败时 UI 展示 */
    private val _messageEvents = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * The flow has no replay, so a collector that subscribes later never sees earlier messages. Up
     * to four messages are buffered, and the oldest is dropped when the buffer is full, so tryEmit
     * never suspends and does not fail.
     */
    val messageEvents: SharedFlow<String> = _messageEvents.asSharedFlow()

    /**
     * Both calls launch separate coroutines, so the tag load and the material load run
     * independently and may finish in either order.
     */
    init {
        loadTags()
        loadMaterials()
    }

    fun loadTags() {
        viewModelScope.launch {
            // A failure is ignored, and the previous tag list stays in place.
            studyRepo.getTags().onSuccess { tags ->
                _uiState.value = _uiState.value.copy(tags = tags)
            }
        }
    }

    fun loadMaterials() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // Only page 1, with at most 100 items, is requested. The second value of the result is
            // ignored, so materials past the first 100 are never listed.
            studyRepo.getMaterials(page = 1, pageSize = 100).onSuccess { (materials, _) ->
                ImportFlowLog.d("loadMaterials ok count=${materials.size} selectedTag=${_uiState.value.selectedTag}")
                applyLoadedItems(materials)
            }.onFailure { e ->
                ImportFlowLog.w("loadMaterials getMaterials failed: ${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * 导入成功或后台失败后刷新列表。
     * 标签筛选仅在「仍能看到目标素材」时套用，避免列表里本没有该素材却错误显示「暂无资料」。
     */
    fun refreshLibraryAfterImportOutcome(materialPublicId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            studyRepo.getMaterials(page = 1, pageSize = 100).onSuccess { (materials, _) ->
                var merged = materials
                // When the target material falls outside the first 100 results, it is fetched on
                // its own and placed at the front. Any entry with the same id is removed first. If
                // that fetch fails, the list is used as it is.
                val hadInList = merged.any { it.publicId == materialPublicId }
                if (!hadInList) {
                    studyRepo.getMaterial(materialPublicId).onSuccess { m ->
                        merged = listOf(m) + merged.filter { it.publicId != m.publicId }
                        ImportFlowLog.d(
                            "refreshAfterImport merged single getMaterial title=${m.title} importStatus=${m.importStatus} stage=${m.importStage}",
                        )
                    }.onFailure { e ->
                        ImportFlowLog.w("refreshAfterImport target $materialPublicId not in list and getMaterial failed: ${e.message}")
                    }
                }
                var tag = _uiState.value.selectedTag
                var filtered = filterItemsByTag(merged, tag)
                val inMergedTarget = merged.any { it.publicId == materialPublicId }
                // This is computed before the tag is relaxed, so the log below reports whether the
                // original filter contained the target.
                val inFiltered = filtered.any { it.publicId == materialPublicId }
                // Example: the selected tag is "work" and the newly imported material has no tags.
                // The material is in merged but not in filtered, so the selection switches to
                // "all" and the whole list is shown.
                if (inMergedTarget && !inFiltered && tag != "all") {
                    ImportFlowLog.d(
                        "refreshAfterImport relax tag $tag → all (target not in filtered)",
                    )
                    tag = "all"
                    filtered = merged
                } else if (filtered.isEmpty() && merged.isNotEmpty() && tag != "all") {
                    // This applies only when the target is absent from merged as well, or is
                    // already in the filter, yet the filter still matches nothing.
                    ImportFlowLog.d("refreshAfterImport relax tag $tag → all (filtered empty)")
                    tag = "all"
                    filtered = merged
                }
                // The local-file ids are rebuilt from the merged list, so a material fetched on
                // its own is checked too.
                val localIds = localMaterialIdsFrom(merged)
                ImportFlowLog.d(
                    "refreshAfterImport done pid=$materialPublicId hadInList=$hadInList merged=${merged.size} " +
                        "filtered=${filtered.size} selectedTag=$tag targetInFiltered=$inFiltered",
                )
                _uiState.value = _uiState.value.copy(
                    items = merged,
                    filteredItems = filtered,
                    selectedTag = tag,
                    isLoading = false,
                    localMaterialPublicIds = localIds,
                )
            }.onFailure { e ->
                ImportFlowLog.w("refreshAfterImport getMaterials failed: ${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * 应用已加载的素材列表：设置 items、localIds；若当前 selectedTag 筛选结果为空但 items 非空，
     * 则回退到「全部」并置 filteredItems = items，避免列表空白。
     */
    private suspend fun applyLoadedItems(materials: List<Material>) {
        var tag = _uiState.value.selectedTag
        var filtered = filterItemsByTag(materials, tag)
        // Example: the tag is "none" and all five loaded materials have tags. The filter returns
        // nothing, so the tag becomes "all" and all five are shown. If the server returns no
        // materials, the selected tag is kept.
        if (filtered.isEmpty() && materials.isNotEmpty() && tag != "all") {
            ImportFlowLog.d("applyLoadedItems relax tag $tag → all (filtered empty, items=${materials.size})")
            tag = "all"
            filtered = materials
        }
        val localIds = localMaterialIdsFrom(materials)
        ImportFlowLog.d("applyLoadedItems items=${materials.size} filtered=${filtered.size} selectedTag=$tag")
        _uiState.value = _uiState.value.copy(
            items = materials,
            filteredItems = filtered,
            selectedTag = tag,
            isLoading = false,
            localMaterialPublicIds = localIds,
        )
    }

    /**
     * "all" and "none" are reserved values. "none" matches materials whose tag list is null or
     * empty. Any other value must equal a tag name exactly, and a material with null tags never
     * matches it.
     */
    private fun filterItemsByTag(items: List<Material>, tag: String): List<Material> = when {
        tag == "all" -> items
        tag == "none" -> items.filter { it.tags.isNullOrEmpty() }
        else -> items.filter { m -> m.tags?.any { it.name == tag } == true }
    }

    /**
     * Materials with a null publicId are skipped. Each remaining id needs a suspending
     * hasLocalFile check, which is why this function and its callers are suspend.
     */
    private suspend fun localMaterialIdsFrom(items: List<Material>): Set<String> =
        items.mapNotNull { m -> m.publicId?.takeIf { mediaCache.hasLocalFile(it) } }.toSet()

    /**
     * 下载到本地
     */
    fun downloadToLocal(materialPublicId: String) {
        // Both guards are checked before launching. A second tap on a material that is already
        // cached or already downloading does nothing.
        if (materialPublicId in _uiState.value.localMaterialPublicIds) return
        if (materialPublicId in _uiState.value.downloadingMaterialPublicIds) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds + materialPublicId,
            )
            // 获取下载 URL
            studyRepo.getPlayUrl(materialPublicId).onSuccess { presigned ->
                // 按该 URL 下载并保存到本地
                mediaCache.downloadAndSaveToLocal(materialPublicId, presigned).onSuccess {
                    // On success the id moves from the downloading set to the local set in a
                    // single state update.
                    _uiState.value = _uiState.value.copy(
                        localMaterialPublicIds = _uiState.value.localMaterialPublicIds + materialPublicId,
                        downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId,
                    )
                }.onFailure {
                    // A failed save only clears the downloading mark, and no message is emitted.
                    _uiState.value = _uiState.value.copy(
                        downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId,
                    )
                }
            }.onFailure {
                // A failed URL request is handled the same way: the mark is cleared and no message
                // is shown.
                _uiState.value = _uiState.value.copy(
                    downloadingMaterialPublicIds = _uiState.value.downloadingMaterialPublicIds - materialPublicId,
                )
            }
        }
    }

    /**
     * This uses the same matching as filterItemsByTag but has no fallback to "all". A tag that
     * matches nothing leaves an empty list on screen.
     */
    fun filterByTag(tag: String) {
        val allItems = _uiState.value.items
        val filtered = when {
            tag == "all" -> allItems
            tag == "none" -> allItems.filter { it.tags.isNullOrEmpty() }
            else -> allItems.filter { m ->
                m.tags?.any { it.name == tag } == true
            }
        }
        _uiState.value = _uiState.value.copy(
            filteredItems = filtered,
            selectedTag = tag,
        )
    }

    /**
     * Only the isLoadingMore flag is cleared, and no request is made.
     */
    fun loadMore() {
        // 暂不分页，仅重置加载更多状态
        _uiState.value = _uiState.value.copy(isLoadingMore = false)
    }

    /**
     * 从列表中移除素材
     */
    fun deleteLocal(publicId: String) {
        // Only the in-memory lists change. localMaterialPublicIds and any cached file are left as
        // they are, and the next load restores the material if the server still returns it.
        _uiState.value = _uiState.value.copy(
            items = _uiState.value.items.filter { it.publicId != publicId },
            filteredItems = _uiState.value.filteredItems.filter { it.publicId != publicId },
        )
    }

    /** 服务端重试导入，然后拉一次列表以更新失败/导入状态 */
    fun retryMaterialImport(publicId: String) {
        viewModelScope.launch {
            studyRepo.retryMaterialImport(publicId)
                .onSuccess { updated ->
                    MaterialImportSession.markUploadedAwaitingServer(updated.requirePublicId())
                    // loadMaterials launches its own coroutine, so this coroutine ends without
                    // waiting for the reload.
                    loadMaterials()
                }
                .onFailure { e ->
                    ImportFlowLog.w("retryMaterialImport failed pid=$publicId err=${e.message}")
                    // The server's error text is shown when present. A null or blank message falls
                    // back to the fixed text.
                    _messageEvents.tryEmit(
                        e.message?.takeIf { it.isNotBlank() } ?: "重试导入失败，请稍后再试",
                    )
                }
        }
    }

    /**
     * 更新标签
     */
    fun updateTags(materialPublicId: String, names: List<String>) {
        viewModelScope.launch {
            // Tags change locally only after the server accepts the update, and a failure is
            // ignored. filteredItems is not filtered again, so an edited material stays visible
            // under the current tag until the next filter or load.
            studyRepo.updateMaterialTags(materialPublicId, names).onSuccess {
                _uiState.value = _uiState.value.copy(
                    items = _uiState.value.items.map {
                        if (it.publicId == materialPublicId) {
                            // The tags are rebuilt from names alone, with 0 and an empty string as
                            // the other constructor values.
                            it.copy(tags = names.map { name -> com.norvotia.followread.api.models.Tag(0, "", name) })
                        } else it
                    },
                    filteredItems = _uiState.value.filteredItems.map {
                        if (it.publicId == materialPublicId) {
                            it.copy(tags = names.map { name -> com.norvotia.followread.api.models.Tag(0, "", name) })
                        } else it
                    },
                )
            }
        }
    }
}
