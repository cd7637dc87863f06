/*
 * Toggles one tag in the tag sheet's working selection. A selected tag is removed. An unselected
 * tag is added only while the count is below maxPerMaterial.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Tag

/** 标签 Sheet 内单标签点击：增删选中项，超出上限时提示错误。 */
internal class TagToggle(
    private val selected: Boolean,
    private val tag: Tag,
    private val maxPerMaterial: Int,
    private val tagSheetSelectedNames: MutableState<List<String>>,
    private val tagSheetError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Branch order matters because removal is checked first, so the cap never blocks
        // deselecting. For example, with a cap of 3 and three tags chosen, tapping a fourth only
        // sets the error and leaves the list unchanged.
        when {
            selected -> {
                // List minus removes only the first matching name, and the error is cleared after
                // any successful change.
                tagSheetSelectedNames.value = tagSheetSelectedNames.value - tag.name
                tagSheetError.value = null
            }
            tagSheetSelectedNames.value.size >= maxPerMaterial -> {
                tagSheetError.value = "每条记录最多 3 个标签"
            }
            else -> {
                tagSheetSelectedNames.value = tagSheetSelectedNames.value + tag.name
                tagSheetError.value = null
            }
        }
    }
}
