/*
 * No-argument callback that forwards each call to the upload view model's clearState.
 */
package com.norvotia.followread.navigation

import com.norvotia.followread.ui.upload.UploadViewModel

internal class ClearUploadStateAction(
    private val uploadVm: UploadViewModel,
) : Function0<Unit> {
    override fun invoke() {
        uploadVm.clearState()
    }
}
