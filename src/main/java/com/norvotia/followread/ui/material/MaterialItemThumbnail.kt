/*
 * Shows a material's cover image, or a placeholder icon when there is none. If the thumbnail URL
 * is usable, Coil's AsyncImage loads it and crops it to fill the space; otherwise a centered 30dp
 * icon is chosen by file type. The material is captured at construction, and the class is itself a
 * composable lambda, so an instance can go anywhere a `@Composable () -> Unit` slot is expected.
 */
package com.norvotia.followread.ui.material

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvotia.followread.R
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.ui.theme.AppVisualTokens

internal class MaterialItemThumbnail(
    private val item: Material
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Null, empty and whitespace-only URLs all become null here, so they take the placeholder
        // branch instead of reaching Coil.
        val thumbUrl = item.thumbUrl.takeIf { !it.isNullOrBlank() }
        if (thumbUrl != null) {
            AsyncImage(
                model = thumbUrl,
                contentDescription = "素材封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Only the exact string "video" gets the video icon; every other value falls
                // through to the audio icon.
                if (item.fileType == "video") {
                    Icon(
                        painter = painterResource(R.drawable.ic_video_material),
                        contentDescription = "视频素材",
                        modifier = Modifier.size(30.dp),
                        tint = AppVisualTokens.cardBackground
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_audio_material),
                        contentDescription = "音频素材",
                        modifier = Modifier.size(30.dp),
                        tint = AppVisualTokens.cardBackground
                    )
                }
            }
        }
    }
}
