package com.norvotia.followread.ui.player

/**
 * Two vertical slots, top or bottom, for a coach card.
 */
internal enum class CoachCardVerticalSlot {
    Top,
    Bottom,
}
