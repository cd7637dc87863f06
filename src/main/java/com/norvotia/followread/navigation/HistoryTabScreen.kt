/*
 * Hosts the history tab and links its callbacks to navigation, storage and import retry. A
 * material click opens the follow-read route with its public id and start position. Deletion runs
 * in scope and removes the study record before the media cache. A failed import first tries a
 * retry from the local upload cache in uploadScope, and falls back to the history view model's
 * retry only when that returns false.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.history.HistoryTab
import com.norvotia.followread.ui.history.HistoryViewModel
import com.norvotia.followread.ui.upload.UploadViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Wires the history tab to navigation, material deletion and import retry. */
internal class HistoryTabScreen(
    private val historyVm: HistoryViewModel,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val mediaCache: MediaCacheRepository,
    private val uploadScope: CoroutineScope,
    private val uploadVm: UploadViewModel,
) {
    @Composable
    fun Content(initialFilter: String?, onFilterConsumed: () -> Unit) {
        // The initial filter is passed in as given, and onFilterConsumed lets the caller clear it
        // once the tab has applied it.
        HistoryTab(
            viewModel = historyVm,
            onMaterialClick = { publicId, startSpot -> navController.navigate(Route.FollowRead.create(publicId, startSpot)) },
            onDelete = { publicId ->
                scope.launch {
                    // Both calls run in the same coroutine, so the media cache is cleared only
                    // after deleteMaterial returns without throwing.
                    studyRepo.deleteMaterial(publicId)
                    mediaCache.removeAllForMaterial(publicId)
                }
            },
            initialFilterTag = initialFilter,
            onFilterTagConsumed = onFilterConsumed,
            onRetryImport = { pid, title ->
                uploadScope.launch {
                    // Fall back to a server-side retry when the local cache can't handle it
                    val handled = uploadVm.retryFromLocalCache(pid, title)
                    if (!handled) {
                        historyVm.retryMaterialImport(pid)
                    }
                }
            },
        )
    }
}
