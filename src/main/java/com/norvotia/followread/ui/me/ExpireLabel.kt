package com.norvotia.followread.ui.me

import androidx.compose.ui.graphics.Color

/**
 * Pairs the display text with the colour it is drawn in.
 */
private data class ExpireLabel(val text: String, val tone: Color)
