package com.norvotia.followread.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reloads the points state unless a refresh is already running; a logged-in user is reloaded first.
internal fun triggerRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    isLoggedIn: Boolean,
    studyRepo: StudyRepository,
    onRetryLoadUser: () -> Unit,
    pointsState: MutableState<MePointsState>,
) {
    // A call made while a refresh is in flight returns at once instead of starting a second load.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            // Runs on Main before the remote load starts, because the callback may touch UI state.
            if (isLoggedIn) withContext(Dispatchers.Main) { onRetryLoadUser() }
            val loaded = loadMeTabRemoteData(studyRepo, isLoggedIn)
            // Assigned only when the load returns, so a thrown error keeps the previous points
            // state.
            pointsState.value = loaded
        } finally {
            // Reset in finally so a failed or cancelled load does not leave the flag set and block
            // every later refresh.
            refreshing.value = false
        }
    }
}

@Composable
internal fun MeMyOrdersEntryRow(
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onMyOrdersClick: () -> Unit,
) {
    // Clipped to the same shape as the surface so the click ripple stays inside the rounded
    // corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(
                onClick = {
                    if (isLoggedIn) {
                        onMyOrdersClick()
                    } else {
                        onLoginClick()
                    }
                },
            ),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Assignment,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The weight pushes the chevron to the row's end.
            Text(
                text = if (isLoggedIn) "我的订单" else "我的订单（登录后）",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = AppVisualTokens.heading,
            )
            Text(
                text = "›",
                style = MaterialTheme.typography.titleMedium,
                color = AppVisualTokens.caption,
            )
        }
    }
}
