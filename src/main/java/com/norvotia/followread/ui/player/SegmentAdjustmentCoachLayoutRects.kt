/*
 * Holds the optional on-screen bounds of each coach target, one nullable Rect per control, each
 * defaulting to null so any subset can be filled in.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect

data class SegmentAdjustmentCoachLayoutRects(
    val sentenceList: Rect? = null,
    val segmentRow: Rect? = null,
    val aLeft: Rect? = null,
    val aRight: Rect? = null,
    val bLeft: Rect? = null,
    val bRight: Rect? = null,
    val mergePrev: Rect? = null,
    val mergeNext: Rect? = null,
    val split: Rect? = null,
    val delete: Rect? = null,
    val undo: Rect? = null,
    val preview: Rect? = null,
    val waveform: Rect? = null,
)
