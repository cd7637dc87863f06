/*
 * Adapts the navigation controller into a plain function so a screen can pop back on request.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/** 供 [CheckinHistoryDestination] 向 Screen 传入返回行为：返回上一页。 */
internal class CheckinHistoryBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
