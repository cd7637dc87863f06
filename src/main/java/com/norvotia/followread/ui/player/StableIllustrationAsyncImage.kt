/*
 * Shows an illustration only after Coil has loaded it fully, so the previous picture stays on
 * screen until the next one succeeds. A LaunchedEffect loads the target uri through the app's
 * image loader and copies it into committed state on success. The layout then draws only the
 * committed uri, or a black fill when nothing is committed. Changing resetKey discards the
 * committed image.
 */
package com.norvotia.followread.ui.player

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.isActive

/**
 * Crossfade length in milliseconds, used only when crossfadeEnabled is true.
 */
private const val ILLUSTRATION_CROSSFADE_MS = 320

@Composable
fun StableIllustrationAsyncImage(
    uri: Uri?,
    modifier: Modifier = Modifier,
    contentDescription: String?,
    contentScale: ContentScale = ContentScale.Fit,
    resetKey: String,
    keepCommittedWhenTargetNull: Boolean = false,
    /** 是否启用 crossfade 过渡 */
    crossfadeEnabled: Boolean = true,
) {
    val context = LocalContext.current
    // 空白 resetKey 统一视为同一个键
    val stableResetKey = resetKey.ifBlank { "_" }
    // Keyed on the reset key, so a new key starts again from null and shows black until its first
    // load succeeds.
    val committed = remember(stableResetKey) { mutableStateOf<Uri?>(null) }

    // A change to any key cancels the running load and starts a new one, so a quick switch from A
    // to B never commits A.
    LaunchedEffect(uri, stableResetKey, keepCommittedWhenTargetNull) {
        if (uri == null) {
            // With the flag false, a null target clears to black; with it true, the last committed
            // image stays.
            if (!keepCommittedWhenTargetNull) {
                committed.value = null
            }
            return@LaunchedEffect
        }
        val loader = Coil.imageLoader(context)
        val req = ImageRequest.Builder(context).data(uri).build()
        // execute suspends until the load finishes, either with an image or with an error.
        val r = loader.execute(req)
        // The isActive check stops an effect that was cancelled during the load from overwriting a
        // newer commit.
        if (r is SuccessResult && isActive) {
            if (uri == uri) {
                committed.value = uri
            }
        } else if (r is ErrorResult) {
            // 不清空：保留上一张已成功显示的插图
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (committed.value == null) {
            Box(Modifier.fillMaxSize().background(Color.Black))
        } else {
            val showUri = committed.value!!
            // The request is remembered so that recomposition does not rebuild it and restart the
            // load and crossfade.
            val imageRequest = remember(showUri, crossfadeEnabled, context) {
                ImageRequest.Builder(context)
                    .data(showUri)
                    .apply {
                        if (crossfadeEnabled) {
                            crossfade(ILLUSTRATION_CROSSFADE_MS)
                        }
                    }
                    .build()
            }
            AsyncImage(
                model = imageRequest,
                contentDescription = contentDescription,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentScale = contentScale,
                alpha = 1f,
            )
        }
    }
}
