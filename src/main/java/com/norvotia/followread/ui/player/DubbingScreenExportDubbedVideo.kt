/*
 * Exports the dubbed video to the gallery while raising an observable exporting flag; both players
 * are halted first, and the result is shown as a centered long toast.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.upload.DubbingVideoExportHelper

internal suspend fun ExportDubbedVideo(
    userExoPlayer: ExoPlayer,
    exoPlayer: ExoPlayer,
    context: Context,
    videoOnlyUrl: String,
    pathsToPlay: List<String>,
    materialPublicId: String,
    isExportingDubbedVideo: MutableState<Boolean>,
    uiState: State<DubbingUiState>,
) {
    isExportingDubbedVideo.value = true
    try {
        // Stopping the user's player may throw; that failure is swallowed so the export still
        // runs.
        try {
            userExoPlayer.stop()
        } catch (_: Exception) {
            // ignore
        }
        exoPlayer.pause()
        // The title falls back to materialPublicId when the material or its title is null.
        DubbingVideoExportHelper.exportDubbedVideoToGallery(
            context.applicationContext,
            videoOnlyUrl,
            pathsToPlay,
            uiState.value.material?.title ?: materialPublicId,
        ).fold(
            onSuccess = {
                context.toastCenter("已导出到相册（DCIM/FollowReadDubbing）", Toast.LENGTH_LONG)
            },
            onFailure = { e ->
                context.toastCenter(e.message ?: "导出失败", Toast.LENGTH_LONG)
            },
        )
    } finally {
        // Runs on success, failure or cancellation, so the flag cannot stay stuck on true.
        isExportingDubbedVideo.value = false
    }
}
