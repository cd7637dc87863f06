/*
 * Remembers a refresh handler that passes the scope, refreshing flag, login status, repository,
 * retry callback and points state to triggerRefresh.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norvotia.followread.data.StudyRepository

import kotlinx.coroutines.CoroutineScope

@Composable
private fun meTabRefreshAction(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    isLoggedIn: Boolean,
    studyRepo: StudyRepository,
    onRetryLoadUser: () -> Unit,
    pointsState: MutableState<MePointsState>,
): () -> Unit {
    // Each input is a remember key, so a new login status or callback builds a fresh lambda and no
    // stale value is kept.
    return remember(scope, refreshing, isLoggedIn, studyRepo, onRetryLoadUser, pointsState) {
        {
            triggerRefresh(
                scope = scope,
                refreshing = refreshing,
                isLoggedIn = isLoggedIn,
                studyRepo = studyRepo,
                onRetryLoadUser = onRetryLoadUser,
                pointsState = pointsState,
            )
        }
    }
}
