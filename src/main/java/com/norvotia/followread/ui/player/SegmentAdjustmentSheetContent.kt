/*
 * Lays out the sheet body for choosing where the current segment's illustration comes from: a
 * title above three full-width buttons in a column. The caller owns every state holder and
 * activity-result launcher and passes them in, so this composable only routes clicks. The camera
 * button hands them to segmentImageCameraAction. The gallery button closes the sheet and calls
 * launchPickForCurrentSegment. The last button only closes the sheet.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment

@Composable
fun ColumnScope.SegmentAdjustmentSheetContent(
    showIllustrationPickerSheet: MutableState<Boolean>,
    isPaidMember: () -> Boolean,
    context: Context,
    segments: List<Segment>,
    requestCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    uiState: State<FollowReadUiState>,
    pendingCaptureSegmentId: MutableState<Long?>,
    pendingCameraUri: MutableState<Uri?>,
    pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // The children are spaced 10dp apart and aligned to the start edge, inside 24dp of horizontal
    // and 16dp of vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The sheet title asks for an image source for the current sentence.
        Text(
            text = "为当前句选择配图来源",
            style = MaterialTheme.typography.titleMedium
        )
        // The action is built and invoked on each click. It receives the sheet flag rather than
        // having it cleared here, along with both pending states, so the capture target and camera
        // Uri are recorded by that action.
        FilledTonalButton(
            onClick = {
                segmentImageCameraAction(
                    showIllustrationPickerSheet = showIllustrationPickerSheet,
                    isPaidMember = isPaidMember,
                    context = context,
                    segments = segments,
                    requestCameraPermissionLauncher = requestCameraPermissionLauncher,
                    takePictureLauncher = takePictureLauncher,
                    uiState = uiState,
                    pendingCaptureSegmentId = pendingCaptureSegmentId,
                    pendingCameraUri = pendingCameraUri
                ).invoke()
            },
            modifier = Modifier.fillMaxWidth(),
            content = TakePhotoButtonContent
        )
        // The sheet flag is cleared before the picker launches. Only pendingCaptureSegmentId is
        // passed, because a gallery pick needs no camera Uri.
        FilledTonalButton(
            onClick = {
                setShowIllustrationPickerSheet(showIllustrationPickerSheet, false)
                launchPickForCurrentSegment(
                    isPaidMember = isPaidMember,
                    context = context,
                    segments = segments,
                    pickImageLauncher = pickImageLauncher,
                    uiState = uiState,
                    pendingCaptureSegmentId = pendingCaptureSegmentId
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = SegmentAdjustmentScreenLambda15
        )
        // This button only closes the sheet and leaves the pending capture state untouched.
        TextButton(
            onClick = {
                setShowIllustrationPickerSheet(showIllustrationPickerSheet, false)
            },
            modifier = Modifier.fillMaxWidth(),
            content = SegmentAdjustmentScreenLambda16
        )
    }
}
