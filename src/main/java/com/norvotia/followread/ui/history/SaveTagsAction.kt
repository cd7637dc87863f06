/*
 * Checks and saves the tags chosen for one material. It merges the typed text into the selected
 * names, drops reserved names, then enforces a per-record limit and a per-user limit on new tags
 * before calling the view model. On failure it sets an error and keeps the editor open.
 */
package com.norvotia.followread.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class SaveTagsAction(
    private val maxPerMaterial: Int,
    private val maxUserTags: Int,
    private val viewModel: HistoryViewModel,
    private val materialId: String,
    private val tagInput: MutableState<String>,
    private val selectedNames: MutableState<List<String>>,
    private val reservedNames: Set<String>,
    private val tagError: MutableState<String?>,
    private val uiState: State<HistoryUiState>,
    private val editingTagsFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val raw = tagInput.value.trim()
        val selectedNamesList = selectedNames.value
        // Blank input, or input already in the selection, adds nothing. For example, " news " with
        // ["a"] selected gives ["a", "news"].
        val userPicked = if (raw.isNotEmpty() && raw !in selectedNamesList) {
            selectedNamesList + raw
        } else {
            selectedNamesList
        }

        val finalUserNames = userPicked.filter { it !in reservedNames }
        // Duplicates count once here, so ["a", "a", "b"] counts as 2.
        if (finalUserNames.distinct().size > maxPerMaterial) {
            tagError.value = "每条记录最多 3 个标签"
            return
        }

        // New tags may be created only while they fit within the user tag limit; existing tags may always be assigned.
        val newTagCount = finalUserNames.distinct().count { name -> uiState.value.tags.none { it.name == name } }
        // For example, with 19 existing tags, 2 new names and a limit of 20, the total of 21 is
        // rejected.
        if (newTagCount > 0 &&
            uiState.value.tags.size + newTagCount > maxUserTags
        ) {
            tagError.value = "每个用户最多创建 20 个标签"
            return
        }

        // The edit state is reset only after a successful save.
        viewModel.updateTags(materialId, finalUserNames)
        editingTagsFor.value = null
        tagInput.value = ""
        tagError.value = null
    }
}
