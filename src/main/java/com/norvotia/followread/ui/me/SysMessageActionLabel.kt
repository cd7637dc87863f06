/*
 * Shows a message's action text as a primary-colored label followed by a › marker.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norvotia.followread.api.SysMessageItemDto
import com.norvotia.followread.ui.theme.AppVisualTokens

internal class SysMessageActionLabel(
    private val item: SysMessageItemDto
) {
    /**
     * Declared as a RowScope extension, so it can only be called from inside a Row's content.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            text = "${item.actionText} ›",
            style = MaterialTheme.typography.labelLarge,
            color = AppVisualTokens.primary
        )
    }
}
