/*
 * Shows the view model's materials as a list of clickable cards that supports pull-to-refresh. A
 * classic SwipeRefreshLayout is hosted through AndroidView, and a ComposeView inside it renders
 * the LazyColumn. A pull calls refreshMaterials, and the state's isRefreshing flag drives the
 * spinner. The nested Compose list cannot tell the layout its scroll position, so the screen
 * computes that from its own list state and passes it into the layout's child-scroll-up callback.
 * Each card reports its material id when tapped.
 */
package com.norvotia.followread.ui.material

import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * Log tag for the child-scroll-up callback, which logs each time the layout asks whether the list
 * can scroll up.
 */
private const val MATERIAL_LIST_TAG = "MaterialListRefresh"

@Composable
fun MaterialListScreen(
    viewModel: MaterialListViewModel,
    onMaterialClick: (Long) -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // Is true whenever the list is not at its very top. For example, index 0 with offset 0 gives
    // false, so a downward pull starts a refresh, while index 0 with offset 5 gives true, so the
    // pull scrolls the list instead. Because of derivedStateOf, the screen only recomposes when
    // this boolean flips, not on every scrolled pixel.
    val canChildScrollUp by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
    }

    Scaffold(
        topBar = { BrandedSecondaryTopBar(title = "素材库", onBack = onBack) }
    ) { padding ->
        SwipeRefreshContainer(
            refreshing = uiState.isRefreshing,
            canChildScrollUp = canChildScrollUp,
            onRefresh = { viewModel.refreshMaterials() },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each row's identity across refreshes. A lazy list throws if
                // two items share the same key.
                items(uiState.items, key = { it.id }) { material ->
                    MaterialItem(
                        material = material,
                        onClick = { onMaterialClick(material.id) }
                    )
                }
            }
        }
    }
}

@Composable
private fun SwipeRefreshContainer(
    refreshing: Boolean,
    canChildScrollUp: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The factory lambda runs only once, so it reads these wrappers to reach the newest content
    // and onRefresh rather than the ones captured at creation.
    val latestContent by rememberUpdatedState(content)
    val latestOnRefresh by rememberUpdatedState(onRefresh)

    AndroidView(
        modifier = modifier,
        factory = { context ->
            SwipeRefreshLayout(context).apply {
                // Fires when the user pulls past the threshold. The spinner only stops once
                // isRefreshing turns false and update writes it back.
                setOnRefreshListener { latestOnRefresh() }
                val composeView = ComposeView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Renders through latestContent, so later recompositions of the caller still
                    // reach this nested composition.
                    setContent { latestContent() }
                }
                // The ComposeView is the only child added here, which is why update can find it
                // with getChildAt(0).
                addView(composeView)
            }
        },
        update = { layout ->
            layout.isRefreshing = refreshing
            // The hosted ComposeView can't report its scroll position, so use the list state instead
            val childCanScrollUp = canChildScrollUp
            layout.setOnChildScrollUpCallback { _, _ ->
                Log.d(MATERIAL_LIST_TAG, "Swipe canChildScrollUp=$childCanScrollUp")
                // Returns the value copied at the latest update. A new callback is installed on
                // every update, so the answer follows canChildScrollUp as it changes.
                childCanScrollUp
            }
            (layout.getChildAt(0) as? ComposeView)?.setContent { latestContent() }
        }
    )
}

/**
 * Each card shows a 56dp square holding the title's first character, which is empty for an empty
 * title. Beside it are the full title and a line with the segment count and the duration in
 * seconds.
 */
@Composable
internal fun MaterialItem(
    material: Material,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        tonalElevation = AppVisualTokens.sectionCardTonalElevation,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        border = BorderStroke(1.dp, AppVisualTokens.border)
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                vertical = AppVisualTokens.sectionCardInnerPaddingVertical
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(AppVisualTokens.iconContainerRadius),
                color = AppVisualTokens.primary,
                tonalElevation = 0.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        material.title.take(1),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // Takes the width left over after the 56dp badge and the 14dp spacer, so long titles
            // wrap instead of pushing the badge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    material.title,
                    color = AppVisualTokens.heading,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                )
                // Both numbers are printed as they come, with no unit conversion or pluralization.
                Text(
                    "${material.segmentCount} 句 · ${material.durationSec} 秒",
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
