/*
 * Replaces the edit field's contents with the segment's text, and the default selection puts the
 * cursor at position 0.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.norvotia.followread.api.models.Segment

internal suspend fun syncSegmentEditTextField(seg: Segment, segmentEditTextField: MutableState<TextFieldValue>) {
    setSegmentEditTextField(segmentEditTextField, TextFieldValue(seg.text))
}
