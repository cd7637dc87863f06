/*
 * Draws a star toggle for the current sentence: filled and tinted when isFavorite is true,
 * outlined and white otherwise. The whole column, including the optional label, is the click
 * target. The caller owns the state, so the star changes only when the caller passes a new
 * isFavorite.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Star that marks the current sentence as a favourite (not proficient). A tap calls
 * [onToggleFavorite]; with [showLabel] the state is written under the star.
 */
@Composable
fun FavoriteStarButton(
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    showLabel: Boolean = false
) {
    // clickable is applied to the column, so taps on the label count as well as taps on the icon.
    Column(
        modifier = modifier.clickable(onClick = onToggleFavorite),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description names the action a tap will perform. The icon shrinks from 24dp
        // to 20dp when a label is shown below it.
        Icon(
            if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = if (isFavorite) "取消收藏" else "收藏",
            tint = if (isFavorite) Color(0xFFFFC107) else Color.White,
            modifier = Modifier.size(if (showLabel) 20.dp else 24.dp)
        )
        // The label states the current state, "已收藏" or "收藏", rather than the action.
        if (showLabel) {
            Text(
                if (isFavorite) "已收藏" else "收藏",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
