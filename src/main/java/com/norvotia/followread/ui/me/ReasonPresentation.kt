package com.norvotia.followread.ui.me

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; equality compares both label and tone.
 */
private data class ReasonPresentation(
    val label: String,
    val tone: Color
)
