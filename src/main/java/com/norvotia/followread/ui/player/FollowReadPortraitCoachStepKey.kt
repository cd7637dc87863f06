package com.norvotia.followread.ui.player

/** Steps of the portrait coach overlay. */
enum class FollowReadPortraitCoachStepKey {
    /**
     * Reordering these entries changes each ordinal and the order entries returns.
     */
    LearningPath,
    PlaybackSettings,
    Fullscreen,
    SegmentAdjust,
    SentenceList,
    TextMode,
    Prev,
    PlayPause,
    Next,
    LoopMode
}
