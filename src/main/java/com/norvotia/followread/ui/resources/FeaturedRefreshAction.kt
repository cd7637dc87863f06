/*
 * Overlays a single text button in the top-end corner of the enclosing Box, and tapping it asks
 * the view model to refresh.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Declared on BoxScope because align(Alignment.TopEnd) is only available inside a Box.
 */
@Composable
internal fun BoxScope.FeaturedRefreshAction(viewModel: FeaturedViewModel) {
    Row(
        Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp)
    ) {
        TextButton(onClick = { viewModel.refresh() }) {
            Text("更新")
        }
    }
}
