/*
 * Persists that the portrait coach marks were seen, then hides the intro, so the state changes
 * only after the store call returns.
 */
package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.data.FollowReadGuideStore

internal suspend fun markPortraitCoachIntroSeen(
    context: Context,
    showFollowReadPortraitCoachIntro: MutableState<Boolean>
) {
    FollowReadGuideStore.markPortraitCoachMarksSeen(context.applicationContext)
    showFollowReadPortraitCoachIntro.value = false
}
