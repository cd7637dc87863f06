package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * 禁用退出转场动画。
 */
val noExitTransition: (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition =
    { ExitTransition.None }
