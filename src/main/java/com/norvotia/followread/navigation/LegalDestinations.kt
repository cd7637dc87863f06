/*
 * Five of these destinations show a fixed document through LegalWebOrLocalScreen, each with its
 * own title, remote page address and offline text, and back goes through NavPopBackAction.
 * WebPageDestination instead reads the page address and title from its route arguments and shows
 * them in WebViewScreen. Every class holds only the NavHostController. A route builder in
 * NavGraphRoutes invokes each one as a composable function, passing the current
 * AnimatedContentScope and back-stack entry.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.R
import com.norvotia.followread.ui.legal.LegalWebOrLocalScreen
import com.norvotia.followread.ui.legal.WebViewScreen

/** 用户协议：远端页面地址与离线提示。 */
internal class UserAgreementDestination(private val navController: NavHostController) {
    /**
     * The userAgreementScreen route builder invokes this with the entry from currentEntry().
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The address inside offlineBodyText repeats webUrl, so a change to one has to be made to
        // the other as well.
        LegalWebOrLocalScreen(
            title = "用户协议",
            webUrl = "https://app-legal.example/app/user-agreement",
            offlineBodyText = "\n《用户协议》页面暂时无法加载。\n\n请检查网络连接后，在「设置 - 法律与协议」中重新打开本页面，或在浏览器中访问 https://app-legal.example/app/user-agreement 查看。\n",
            onBack = NavPopBackAction(navController),
        )
    }
}

/** 隐私政策：远端页面地址与离线提示。 */
internal class PrivacyPolicyDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LegalWebOrLocalScreen(
            title = "隐私政策",
            webUrl = "https://app-legal.example/app/privacy-policy",
            offlineBodyText = "\n《隐私政策》页面暂时无法加载。\n\n请检查网络连接后，在「设置 - 法律与协议」中重新打开本页面，或在浏览器中访问 https://app-legal.example/app/privacy-policy 查看。\n",
            onBack = NavPopBackAction(navController),
        )
    }
}

/** 常见问题：远端页面地址与离线提示。 */
internal class FaqDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Unlike the two documents above, this offline text points to the help and feedback
        // section of settings rather than the legal section.
        LegalWebOrLocalScreen(
            title = "常见问题",
            webUrl = "https://app-legal.example/app/faq",
            offlineBodyText = "\n「常见问题」页面暂时无法加载。\n\n请检查网络连接后，在「设置 - 帮助与反馈」中重新打开本页面，或在浏览器中访问 https://app-legal.example/app/faq 查看。\n",
            onBack = NavPopBackAction(navController),
        )
    }
}

/** 使用手册：远端页面地址与离线提示。 */
internal class UserManualDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LegalWebOrLocalScreen(
            title = "使用手册",
            webUrl = "https://app-legal.example/app/user-manual",
            offlineBodyText = "\n「使用手册」页面暂时无法加载。\n\n请检查网络连接后，在「设置 - 帮助与反馈」中重新打开本页面，或在浏览器中访问 https://app-legal.example/app/user-manual 查看。\n",
            onBack = NavPopBackAction(navController),
        )
    }
}

/** 积分规则：远端页面地址与离线提示。 */
internal class PointsRulesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // This is the only title here read from a string resource, so it follows the current
        // configuration. The offline text sends the user to the points log page instead of
        // settings.
        LegalWebOrLocalScreen(
            title = stringResource(R.string.points_exchange_rules_title),
            webUrl = "https://app-legal.example/app/points-rules",
            offlineBodyText = "\n「积分规则」页面暂时无法加载。\n\n请检查网络连接后，在「积分明细」页点击「获取规则」重新打开本页面，或在浏览器中访问 https://app-legal.example/app/points-rules 查看。\n",
            onBack = NavPopBackAction(navController),
        )
    }
}

/** 内嵌网页：地址与标题来自路由参数（见 Route.WebPage.create）。 */
internal class WebPageDestination(private val navController: NavHostController) {
    /**
     * The system messages screen reaches this through Route.WebPage.create(url, title), whose two
     * values come back here as the path arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Navigation already URI-decodes path arguments once, undoing Uri.encode in create, so the
        // values arrive as the original url and title.
        val url = backStackEntry.arguments?.getString("encodedUrl").orEmpty()
        // A missing title argument yields an empty title, just as a missing address yields an
        // empty url above.
        val title = backStackEntry.arguments?.getString("encodedTitle").orEmpty()
        // Back pops this entry, returning to whichever screen navigated here.
        WebViewScreen(title = title, url = url, onBack = NavPopBackAction(navController))
    }
}
