/*
 * Wraps one level string in a class that is itself a composable lambda, so it can fill any
 * @Composable () -> Unit slot.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 等级标签文本，使用 labelMedium 样式并带内边距。
 */
internal class PhrasePracticeLevelLabel(
    private val levelLabel: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding gives the text 10dp left and right and 4dp top and bottom.
        Text(
            text = levelLabel,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
