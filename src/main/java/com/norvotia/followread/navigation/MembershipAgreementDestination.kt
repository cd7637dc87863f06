/*
 * Opens the membership agreement in an in-app web view with a fixed title and address, popping the
 * back stack when the page asks to return.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.ui.legal.WebViewScreen

/** 会员服务协议：WebView 页面。 */
internal class MembershipAgreementDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The title and address are literals here, so moving the agreement means editing this
        // call.
        WebViewScreen(title = "会员服务协议", url = "https://app-legal.example/app/membership-agreement", onBack = MembershipAgreementBackAction(navController))
    }
}
