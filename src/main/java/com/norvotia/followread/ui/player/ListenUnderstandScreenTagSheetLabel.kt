/*
 * Chooses the tag sheet button text by whether the top bar has tags: an empty list gives the add
 * label, otherwise edit.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norvotia.followread.api.models.Tag

@Composable
internal fun RowScope.ListenUnderstandScreenTagSheetLabel(topBarTags: List<Tag>) {
    Text(if (topBarTags.isEmpty()) "添加标签" else "编辑标签")
}
