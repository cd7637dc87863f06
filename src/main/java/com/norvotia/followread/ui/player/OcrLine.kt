/*
 * One recognized text line paired with its bounding rectangle in the image.
 */
package com.norvotia.followread.ui.player

import android.graphics.Rect

internal data class OcrLine(
    val text: String,
    val rect: Rect
)
