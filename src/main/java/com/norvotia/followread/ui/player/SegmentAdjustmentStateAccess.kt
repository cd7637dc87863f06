/*
 * Thin get and set helpers over the Compose state holders used while adjusting segments. Each one
 * only reads or assigns the holder's whole value, and none copies or checks it. Writing a new
 * value to a MutableState makes Compose recompose whatever read that holder.
 */
package com.norvotia.followread.ui.player

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

internal fun readUiState(state: State<FollowReadUiState>): FollowReadUiState = state.value

/**
 * The keys are segment ids and each value is that segment's illustration image. The map is
 * returned as held.
 */
internal fun readSegmentIllustrations(state: MutableState<Map<Long, Uri>>): Map<Long, Uri> = state.value

internal fun readSegmentCoachRects(state: MutableState<SegmentAdjustmentCoachLayoutRects>): SegmentAdjustmentCoachLayoutRects =
    state.value

internal fun writeSegmentCoachRects(
    state: MutableState<SegmentAdjustmentCoachLayoutRects>,
    value: SegmentAdjustmentCoachLayoutRects,
) {
    state.value = value
}

internal fun setShowIllustrationPickerSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
