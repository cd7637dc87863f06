/*
 * Builds the callback run after an avatar crop: it caches the cropped file under the user's avatar
 * URL, then shows a confirmation snackbar.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState
import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.AvatarCacheRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun avatarCropResultHandler(
    scope: CoroutineScope,
    avatarCache: AvatarCacheRepository,
    snackbarHostState: SnackbarHostState,
): (User, File) -> Unit = { user, file ->
    user.avatarUrl?.let { avatarUrl ->
        avatarCache.saveForUrl(avatarUrl, file)
    }
    scope.launch {
        showAvatarUpdatedSnackbar(snackbarHostState)
    }
}
