/*
 * Sets the shared upload-sheet flag to false when invoked, so the sheet is hidden.
 */
package com.norvotia.followread.ui.main

import androidx.compose.runtime.MutableState

internal class MainTabHideUploadSheetAction(
    private val showUploadSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUploadSheet.value = false
    }
}
