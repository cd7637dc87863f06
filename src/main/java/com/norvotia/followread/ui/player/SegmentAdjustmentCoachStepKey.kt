/*
 * Names the coach steps; each has a same-named field in SegmentAdjustmentCoachLayoutRects.
 */
package com.norvotia.followread.ui.player

enum class SegmentAdjustmentCoachStepKey {
    SegmentRow,
    ALeft,
    ARight,
    BLeft,
    BRight,
    MergePrev,
    MergeNext,
    Split,
    Delete,
    Undo,
    Preview,
    Waveform,
}
