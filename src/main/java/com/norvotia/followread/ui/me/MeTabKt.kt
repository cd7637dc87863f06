/*
 * Supplies two pieces of the Me tab UI: a pull-to-refresh host that embeds Compose content inside
 * a SwipeRefreshLayout view, and a tappable card row for inviting friends. The container builds
 * the view once through an AndroidView factory and then pushes the latest refreshing flag,
 * scroll-up check and content into it on each update pass. Callbacks and content are read through
 * updated-state holders, so listeners registered once on the view still call the newest lambdas.
 * The invite row sends its single click to either login or invite, depending on the login flag.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvotia.followread.ui.theme.AppVisualTokens

// Wraps Compose content in a SwipeRefreshLayout so the tab supports pull-to-refresh.
@Composable
internal fun MeTabSwipeRefreshContainer(
    refreshing: Boolean,
    canChildScrollUp: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // These holders keep the newest lambdas and flag; the view's listeners read .value when they
    // are invoked, so they stay current across recompositions without being reinstalled.
    val latestContentState = rememberUpdatedState(content)
    val latestOnRefreshState = rememberUpdatedState(onRefresh)
    val latestCanChildScrollUpState = rememberUpdatedState(canChildScrollUp)
    // The holder objects stay the same across recompositions, so this factory is built once;
    // AndroidView calls it only when it first creates the view.
    val factory = remember(latestOnRefreshState, latestContentState) {
        { ctx: Context ->
            SwipeRefreshLayout(ctx).apply {
                setOnRefreshListener { latestOnRefreshState.value() }
                addView(ComposeView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Reading through the holder means this ComposeView renders whichever content
                    // lambda was passed most recently.
                    setContent { latestContentState.value() }
                })
            }
        }
    }
    // Rebuilt whenever refreshing changes; AndroidView runs update after creation and again when
    // state it reads changes, which keeps the spinner in sync and points the child ComposeView at
    // the current content.
    val updater: (SwipeRefreshLayout) -> Unit = remember(refreshing, latestCanChildScrollUpState, latestContentState) {
        { view: SwipeRefreshLayout ->
            view.isRefreshing = refreshing
            // The pull gesture only starts a refresh when the content cannot scroll up any further.
            view.setOnChildScrollUpCallback { _, _ -> latestCanChildScrollUpState.value }
            (view.getChildAt(0) as? ComposeView)?.setContent { latestContentState.value() }
        }
    }
    AndroidView(
        factory = factory,
        modifier = modifier,
        update = updater
    )
}
@Composable
internal fun MeInviteFriendsEntryRow(
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onInviteClick: () -> Unit
) {
    // For example, with isLoggedIn false the whole card opens login, and once it is true the same
    // tap goes to invite.
    val onClick = when {
        !isLoggedIn -> onLoginClick
        else -> onInviteClick
    }
    // Clipped to the same rounded shape as the surface so the click ripple stays inside the card
    // corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        border = BorderStroke(1.dp, AppVisualTokens.border)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1 takes all leftover width and pushes the trailing hint text to the right
            // edge; the label text changes with the login state.
            Text(
                text = if (isLoggedIn) "邀请好友" else "邀请好友（登录后）",
                modifier = Modifier.weight(1f),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = "去分享 ›",
                color = AppVisualTokens.caption,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
