/*
 * Shows one featured item's detail, reading its id from the route arguments and reusing the view
 * model passed in from outside for every visit. The system back gesture and the screen's close
 * control each get their own pop action on the same controller.
 */
package com.norvotia.followread.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.ui.resources.FeaturedDetailScreen
import com.norvotia.followread.ui.resources.FeaturedViewModel

/** 精选内容详情：系统返回与标题栏「关闭」各自传入返回行为。 */
internal class FeaturedDetailDestination(
    private val featuredVm: FeaturedViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        BackHandler(onBack = NavPopBackAction(navController))
        // A missing arguments bundle falls back to 0, and getLong also yields 0 when the key is
        // absent.
        val contentId = backStackEntry.arguments?.getLong("contentId") ?: 0L
        FeaturedDetailScreen(
            contentId = contentId,
            viewModel = featuredVm,
            onBack = NavPopBackAction(navController),
        )
    }
}
