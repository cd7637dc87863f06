/*
 * Two-argument callback that builds the follow-read destination from a public id and an index,
 * then navigates there.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToFollowRead(
    private val navController: NavHostController,
) : Function2<String, Int, Unit> {
    override fun invoke(publicId: String, index: Int) {
        navController.navigate(Route.FollowRead.create(publicId, index))
    }
}
