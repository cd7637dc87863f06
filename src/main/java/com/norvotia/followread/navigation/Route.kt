/*
 * Names the app's screens as route strings: each data object passes a fixed path to Route, and
 * screens that take arguments use a pattern with {name} placeholders. Those objects also have
 * create functions that build a concrete path by filling the placeholders in the same order.
 * Values are placed into the path as they are, except in WebPage, which encodes its url and title.
 */
package com.norvotia.followread.navigation

import android.net.Uri
import com.norvotia.followread.ui.cast.TvCastSource

/**
 * path is the pattern string; for objects with arguments it differs from what create returns, e.g.
 * Practice.path is "practice/{materialPublicId}" while create("m1") gives "practice/m1".
 */
sealed class Route(val path: String) {
    data object Login : Route("login")
    data object BindPhone : Route("bind_phone")
    data object ProfileEdit : Route("profile_edit")
    data object ChangePassword : Route("change_password")
    data object MainTabs : Route("main")
    data object Membership : Route("membership")
    data object InviteFriends : Route("invite_friends")
    data object ImportQuotaDetail : Route("import_quota_detail")
    data object SysMessages : Route("sys_messages")
    data object PointsLogs : Route("points/logs")
    data object PointsRules : Route("points_rules")
    data object PointsExchange : Route("points/exchange")
    data object BaiduNetdisk : Route("baidu_netdisk")
    data object Faq : Route("faq")
    data object Feedback : Route("feedback")
    data object UserManual : Route("user_manual")
    data object CheckinHistory : Route("checkin_history")
    data object FeaturedDetail : Route(path = "featured/content/{contentId}") {
        /**
         * A Long id renders as plain digits, so create(42) yields "featured/content/42".
         */
        fun create(contentId: Long): String = "featured/content/$contentId"
    }
    data object WebPage : Route(path = "web_page/{encodedUrl}/{encodedTitle}") {
        fun create(url: String, title: String): String {
            // A blank title is replaced by a fixed default, so the title segment is never empty.
            val safeTitle = title.ifBlank { "详情" }
            return "web_page/${Uri.encode(url)}/${Uri.encode(safeTitle)}"
        }
    }
    data object Settings : Route("settings")
    data object MyOrders : Route("my_orders")
    data object UserAgreement : Route("user_agreement")
    data object PrivacyPolicy : Route("privacy_policy")
    data object MinorPrivacyPolicy : Route("minor_privacy_policy")
    data object MembershipAgreement : Route("agreement/membership")
    data object BookPageScanDemo : Route("book_page_scan_demo")
    data object TvCast : Route(
        path = "tv_cast/{materialPublicId}/{initialSegmentIndex}/{textDisplayMode}/{source}"
    ) {
        fun create(
            materialPublicId: String,
            initialSegmentIndex: Int,
            textDisplayMode: Int,
            source: TvCastSource
        ): String {
            // The source is written via its routeValue, and the index and mode as decimal Ints, in
            // the order the pattern lists them.
            return "tv_cast/$materialPublicId/$initialSegmentIndex/$textDisplayMode/${source.routeValue}"
        }
    }
    data object Practice : Route("practice/{materialPublicId}") {
        fun create(materialPublicId: String): String = "practice/$materialPublicId"
    }
    data object SentencePractice : Route("sentence_practice/{materialPublicId}") {
        fun create(materialPublicId: String): String = "sentence_practice/$materialPublicId"
    }
    data object PhrasePractice : Route("phrase_practice/{materialPublicId}") {
        fun create(materialPublicId: String): String = "phrase_practice/$materialPublicId"
    }
    data object SegmentAdjustment : Route("segment_adjustment/{materialPublicId}") {
        fun create(materialPublicId: String): String =
            "segment_adjustment/$materialPublicId"
    }
    data object FollowRead : Route("follow_read/{materialPublicId}/{durationSec}") {
        /**
         * durationSec defaults to 0 when the caller has no duration.
         */
        fun create(materialPublicId: String, durationSec: Int = 0): String =
            "follow_read/$materialPublicId/$durationSec"
    }
    data object FollowAlong : Route("follow_along/{materialPublicId}/{isDubbing}") {
        /**
         * The isDubbing slot is 0 here and 1 in createDubbing.
         */
        fun create(materialPublicId: String): String =
            "follow_along/$materialPublicId/0"
        /**
         * This path begins with "follow_along_favorite", not this object's "follow_along" pattern,
         * and its second slot holds segmentIndex, defaulting to -1.
         */
        fun createFromPractice(materialPublicId: String, segmentIndex: Int = -1): String =
            "follow_along_favorite/$materialPublicId/$segmentIndex"
        fun createDubbing(materialPublicId: String): String =
            "follow_along/$materialPublicId/1"
    }
    data object CoreAnalysis : Route("core_analysis/{materialPublicId}") {
        fun create(materialPublicId: String): String = "core_analysis/$materialPublicId"
    }
}
