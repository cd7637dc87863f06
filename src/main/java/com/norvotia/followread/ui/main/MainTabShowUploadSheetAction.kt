/*
 * Sets the shared upload-sheet flag to true when invoked, so anything observing it can show the
 * sheet.
 */
package com.norvotia.followread.ui.main

import androidx.compose.runtime.MutableState

internal class MainTabShowUploadSheetAction(
    private val showUploadSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUploadSheet.value = true
    }
}
