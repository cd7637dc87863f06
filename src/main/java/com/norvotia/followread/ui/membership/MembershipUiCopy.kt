/*
 * Compile-time constant message saying that a feature requires membership.
 */
package com.norvotia.followread.ui.membership

/** 会员相关的提示文案 */
object MembershipUiCopy {
    const val MEMBER_FEATURE_SHORT = "该功能需要开通会员后使用"
}
