/*
 * Handles confirmation of the clear-cache dialog by closing the dialog, marking clearing in
 * progress, then emptying the media cache in a coroutine and refreshing the shown size.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/** 清除缓存确认 */
private class ClearCacheClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showClearCacheConfirm: MutableState<Boolean>,
    private val clearing: MutableState<Boolean>,
    private val mediaCache: com.norvotia.followread.data.MediaCacheRepository,
    private val cacheSizeBytes: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        showClearCacheConfirm.value = false
        // This is set before launch, so the UI shows the busy state while the coroutine is still
        // pending.
        clearing.value = true
        scope.launch {
            mediaCache.clearCache()
            // The size is read back from the repository after clearing instead of being set to
            // zero.
            cacheSizeBytes.value = mediaCache.getCacheSizeBytes()
            clearing.value = false
        }
    }
}
