package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/**
 * 先返回上一页，再以练习入口重新打开跟随页；未指定时传 -1。
 */
fun followAlongPracticeAction(
    navController: NavHostController,
    materialPublicId: String,
): (Int?) -> Unit =
    { clonePid ->
        navController.popBackStack()
        navController.navigate(
            Route.FollowAlong.createFromPractice(
                materialPublicId,
                clonePid ?: -1,
            ),
        )
    }
