/*
 * Opens the system media picker limited to images. The chosen Uri, or null when the user cancels,
 * goes to the callback the launcher was registered with, not to this class.
 */
package com.norvotia.followread.ui.me

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

private class PickImageAction(
    private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}
