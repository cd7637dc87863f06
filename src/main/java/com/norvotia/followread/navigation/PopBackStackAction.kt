package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/** 返回上一页的导航动作。 */
fun popBackStackAction(navController: NavHostController): () -> Unit =
    { navController.popBackStack() }
