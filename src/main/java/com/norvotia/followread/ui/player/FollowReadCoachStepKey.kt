package com.norvotia.followread.ui.player

/** Steps of the coach overlay. */
enum class FollowReadCoachStepKey {
    /**
     * Reordering these entries changes each ordinal and the order entries returns.
     */
    Back,
    Tv,
    PlayPause,
    PrevNext,
    SubtitleMode
}
