/*
 * Callback that opens the tag sheet and resets its editing state from the current top bar tags.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Tag

internal class ListenUnderstandScreenTagSheetOpen(
    private val topBarTags: List<Tag>,
    private val showTagSheet: MutableState<Boolean>,
    private val tagSheetSelectedNames: MutableState<List<String>>,
    private val tagSheetInput: MutableState<String>,
    private val tagSheetError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showTagSheet.value = true
        // Starts the selection from the tags already shown; clearing input and error removes
        // leftovers from an earlier opening.
        tagSheetSelectedNames.value = topBarTags.map { it.name }
        tagSheetInput.value = ""
        tagSheetError.value = null
    }
}
