/*
 * Clears the tag-editing marker: setting the shared state to null means no record is being edited
 * for tags.
 */
package com.norvotia.followread.ui.history

import androidx.compose.runtime.MutableState

private class ClearEditingTagsAction(
    private val editingTagsFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingTagsFor.value = null
    }
}
