/*
 * Closed set of home-screen phone-binding prompt cases; only InvitePending carries data, its
 * points count.
 */
package com.norvotia.followread.ui.home

/** 首页：绑定手机号提示 */
internal sealed class HomeBindPhonePrompt {
    data object None : HomeBindPhonePrompt()
    data object ImportTrialOnly : HomeBindPhonePrompt()
    data class InvitePending(val points: Int) : HomeBindPhonePrompt()
}
