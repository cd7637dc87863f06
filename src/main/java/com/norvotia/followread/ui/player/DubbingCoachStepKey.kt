package com.norvotia.followread.ui.player

/**
 * Seven coach step keys, each sharing its name with a rectangle in DubbingCoachLayoutRects.
 */
enum class DubbingCoachStepKey {
    Back,
    Mic,
    Preview,
    CenterPlay,
    CenterExport,
    Restart,
    Tv,
}
