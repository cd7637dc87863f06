package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.common.toastCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/** App-private folder holding each sentence's illustration files. */
internal fun segmentIllustrationDir(context: Context): File =
    File(context.filesDir, "segment_illustrations").apply { mkdirs() }

// The segment the picked or captured image belongs to: the current one when the picker opens.
private fun currentSegmentForIllustration(
    isPaidMember: () -> Boolean,
    context: Context,
    segments: List<Segment>,
    uiState: State<FollowReadUiState>,
): Segment? {
    if (!isPaidMember()) {
        toastCenter(context, "该功能需要开通会员后使用")
        return null
    }
    return segments.getOrNull(uiState.value.currentSegmentIndex)
        ?: null.also { toastCenter(context, "请先选择一句") }
}

/** Camera button of the picker sheet: takes a photo into an app file, asking for the permission first. */
internal fun segmentImageCameraAction(
    showIllustrationPickerSheet: MutableState<Boolean>,
    isPaidMember: () -> Boolean,
    context: Context,
    segments: List<Segment>,
    requestCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    uiState: State<FollowReadUiState>,
    pendingCaptureSegmentId: MutableState<Long?>,
    pendingCameraUri: MutableState<Uri?>,
): () -> Unit = {
    setShowIllustrationPickerSheet(showIllustrationPickerSheet, false)
    val seg = currentSegmentForIllustration(isPaidMember, context, segments, uiState)
    if (seg != null) {
        pendingCaptureSegmentId.value = seg.id
        val file = File(segmentIllustrationDir(context), "camera_${seg.id}_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        pendingCameraUri.value = uri
        // Without the permission the request result launches the camera (see the screen's launcher).
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePictureLauncher.launch(uri)
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

/** Gallery button of the picker sheet: opens the system photo picker for the current sentence. */
internal fun launchPickForCurrentSegment(
    isPaidMember: () -> Boolean,
    context: Context,
    segments: List<Segment>,
    pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uiState: State<FollowReadUiState>,
    pendingCaptureSegmentId: MutableState<Long?>,
) {
    val seg = currentSegmentForIllustration(isPaidMember, context, segments, uiState) ?: return
    pendingCaptureSegmentId.value = seg.id
    pickImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Gives the sentence the picker was opened for [newUri] as its illustration (kept in the screen's map,
 * stored by "保存"). An [oldUri] other than [newUri] inside the app's illustration folder is the
 * version not chosen, and its file is removed.
 */
internal fun applyIllustrationUriToCurrentSegment(
    coroutineScope: CoroutineScope,
    pendingCaptureSegmentId: MutableState<Long?>,
    segmentIllustrationsState: MutableState<Map<Long, Uri>>,
    context: Context,
    segments: List<Segment>,
    newUri: Uri,
    oldUri: Uri?,
) {
    val segId = pendingCaptureSegmentId.value ?: return
    pendingCaptureSegmentId.value = null
    if (segments.none { it.id == segId }) return
    segmentIllustrationsState.value = segmentIllustrationsState.value + (segId to newUri)
    val oldPath = oldUri?.takeIf { it != newUri && it.scheme == "file" }?.path ?: return
    if (oldPath.startsWith(segmentIllustrationDir(context).path)) {
        coroutineScope.launch(Dispatchers.IO) { File(oldPath).delete() }
    }
}
