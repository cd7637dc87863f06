/*
 * Callback that asks the follow-read view model stored for one material to refresh its
 * dubbing-done state, then navigates back one entry.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.player.FollowReadViewModel

internal class RefreshDubbingDoneAndPop(
    private val followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    private val materialPublicId: String,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // If no view model is stored under this ID, the refresh is skipped but the back navigation
        // still runs.
        followReadVmStore[materialPublicId]?.refreshDubbingDone()
        navController.popBackStack()
    }
}
