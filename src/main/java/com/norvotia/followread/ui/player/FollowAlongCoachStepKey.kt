/*
 * Six step keys, each matching one Rect field of FollowAlongCoachLayoutRects.
 */
package com.norvotia.followread.ui.player

enum class FollowAlongCoachStepKey {
    Back,
    Tv,
    PrevNext,
    Original,
    Record,
    PlayMine,
}
