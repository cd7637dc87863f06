package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.norvotia.followread.api.models.Segment

// Small helpers that read and write the Compose state holders used by the segment adjustment screen.

internal fun getSegmentEditTextField(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

internal fun setSegmentEditTextField(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun setSegmentToEdit(state: MutableState<Segment?>, value: Segment?) {
    state.value = value
}
