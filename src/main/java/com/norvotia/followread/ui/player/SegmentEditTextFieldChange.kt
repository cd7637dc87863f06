/*
 * A one-argument callback that stores every TextFieldValue it receives, selection included, in the
 * segment edit field state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class SegmentEditTextFieldChange(
    private val segmentEditTextField: MutableState<TextFieldValue>,
) : Function1<TextFieldValue, Unit> {
    override fun invoke(it: TextFieldValue) {
        setSegmentEditTextField(segmentEditTextField, it)
    }
}
