/*
 * Renders the label "移除" (remove) as a Text coloured with the current MaterialTheme's error
 * colour, so it follows the active colour scheme.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMyOrdersScreenKt5 {
    @Composable
    operator fun RowScope.invoke() { Text(text = "移除", color = MaterialTheme.colorScheme.error) } }
