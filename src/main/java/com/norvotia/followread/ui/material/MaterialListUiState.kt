/*
 * Immutable snapshot of the material list screen: fetched materials, available tags, total count,
 * loading and refresh flags, chosen tag filter and error message.
 */
package com.norvotia.followread.ui.material

import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Tag

data class MaterialListUiState(
    val items: List<Material> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val total: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val selectedTagIds: List<Long>? = null,
    val error: String? = null
)
