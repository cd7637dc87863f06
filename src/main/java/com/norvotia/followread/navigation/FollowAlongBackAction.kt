/*
 * Back action for the follow-along screen. It looks up the follow-read model cached for this
 * material id, tells that model to refresh its follow-read-done state, then pops one back stack
 * entry. Implementing () -> Unit lets an instance be passed directly wherever a callback is
 * expected.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController

import com.norvotia.followread.ui.player.FollowReadViewModel

/** 刷新跟读完成状态后返回上一页。 */
internal class FollowAlongBackAction(private val followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, private val materialPublicId: String, private val navController: NavHostController) : () -> Unit {
    override operator fun invoke() {
        val currentFollowReadVmStore = followReadVmStore
        val currentMaterialPublicId = materialPublicId
        val currentNavController = navController
        // A missing model for this id skips the refresh, but navigation still pops.
        val inlineVm = currentFollowReadVmStore[currentMaterialPublicId]
        if (inlineVm != null) {
            inlineVm.refreshFollowReadDone()
        }
        currentNavController.popBackStack()
    }
}
