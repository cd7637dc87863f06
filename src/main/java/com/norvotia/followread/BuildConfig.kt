package com.norvotia.followread

/**
 * Build settings, in place of the BuildConfig that an Android Gradle build generates.
 * The ids are placeholders: a release build sets its own.
 */
object BuildConfig {
    const val APPLICATION_ID = "com.norvotia.followread"
    const val VERSION_NAME = "1.1.0"

    /** The app's backend; the system property "followread.apiBaseUrl" overrides it (tests, the start command). */
    const val API_BASE_URL = "https://api.followread.example/api/"

    /** Baidu Netdisk open platform; the system property "followread.baiduPanBaseUrl" overrides it. */
    const val BAIDU_PAN_BASE_URL = "https://pan.baidu.com/"

    /** Baidu OAuth authorise page (implicit grant); the system property "followread.baiduOAuthUrl" overrides it. */
    const val BAIDU_OAUTH_AUTHORIZE_URL = "https://openapi.baidu.com/oauth/2.0/authorize"

    /** Baidu open-platform app key (client_id) and the redirect the OAuth page hands the token back on. */
    const val BAIDU_APP_KEY = "baidu00000000000000000000"
    const val BAIDU_OAUTH_REDIRECT_URI = "followread://baidu-oauth/callback"

    /** WeChat open-platform app id (login, share, pay). */
    const val WECHAT_APP_ID = "wx0000000000000000"

    /** Ad SDK app id, used by FollowReadApp.initAfterConsent. */
    const val AD_APP_ID = "0000000"

    /** Crash-report DSN; a placeholder on this machine's loopback address. */
    const val SENTRY_DSN = "http://public@127.0.0.1:9/1"
}
