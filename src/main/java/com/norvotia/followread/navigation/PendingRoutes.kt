package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar

/*
 * Routes whose screens are not in the build yet. Each shows a placeholder page with a back action,
 * and takes the arguments NavGraph passes, so NavGraph stays as it is. Each later issue removes its
 * routes from this file; the file is deleted when it is empty.
 */

@Composable
private fun PendingRoute(title: String, controller: NavHostController) {
    Column(Modifier.fillMaxSize()) {
        BrandedSecondaryTopBar(title = title, onBack = { controller.popBackStack() })
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("该功能暂未开放")
        }
    }
}

@Composable
internal fun AnimatedContentScope.bookPageScanDemoScreen(controller: NavHostController) =
    PendingRoute("书页扫描", controller)

