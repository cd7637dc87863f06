/*
 * Renders the check-in history screen for a navigation route, handing it the study repository and
 * a back action bound to this same controller.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.home.CheckinHistoryScreen

/** 打卡记录；返回上一页。 */
internal class CheckinHistoryDestination(
    private val studyRepo: StudyRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        CheckinHistoryScreen(
            studyRepo = studyRepo,
            onBack = CheckinHistoryBackAction(navController),
        )
    }
}
