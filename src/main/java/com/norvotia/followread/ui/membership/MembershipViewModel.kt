package com.norvotia.followread.ui.membership

/**
 * File-private, so only code in this file logs under this tag.
 */
private const val TAG = "MembershipBanner"
