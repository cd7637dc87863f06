/*
 * Lazy-list item that shows one hint inside a full-width, rounded, translucent surface, choosing
 * the text from the current material's import status.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ListenUnderstandHintItem(uiState: androidx.compose.runtime.State<FollowReadUiState>) {
    val m = uiState.value.material
    // Only the exact status "importing" gives the processing hint. A null material or any other
    // status gives the no-sentence-data hint.
    val hint = when {
        m?.importStatus == "importing" -> "处理中…"
        else -> "暂无断句数据"
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        HintText(hint = hint)
    }
}
