package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.demo.BookPageScanDemoScreen

/**
 * Entry explícito (sin NavGraphBuilder) para la pantalla de demo de escaneo de página.
 */
fun BookPageScanDemoEntry(
    navController: NavHostController
): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    // The animation scope and back-stack entry are ignored, so the screen gets no route arguments;
    // back pops this destination.
    return { _, _ ->
        BookPageScanDemoScreen(onBack = { navController.popBackStack() })
    }
}
