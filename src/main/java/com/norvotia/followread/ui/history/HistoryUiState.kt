/*
 * Immutable history-screen state: loaded materials, a separate filtered list, tags and loading
 * flags, all defaulted so an empty instance works.
 */
package com.norvotia.followread.ui.history

import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Tag

data class HistoryUiState(
    val items: List<Material> = emptyList(),
    val filteredItems: List<Material> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val selectedTag: String = "all",
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    /** 本地已存在的素材 public_id 集合 */
    val localMaterialPublicIds: Set<String> = emptySet(),
    /** 正在下载的素材 public_id 集合 */
    val downloadingMaterialPublicIds: Set<String> = emptySet(),
)
