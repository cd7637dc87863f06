package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.data.FollowReadGuideStore

/**
 * The intro is hidden only after the store call returns. If it throws, the intro stays shown.
 */
internal suspend fun markPortraitCoachIntroSeen(context: Context, showIntro: MutableState<Boolean>) {
    FollowReadGuideStore.markPortraitCoachMarksSeen(context.applicationContext)
    showIntro.value = false
}
