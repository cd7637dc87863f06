/*
 * One feature's comparison row, with free status text, VIP access (granted by default) and pack
 * access (denied by default).
 */
package com.norvotia.followread.ui.membership

internal data class BenefitRow(
    val feature: String,
    val freeStatus: String?,
    val vipHasAccess: Boolean = true,
    val vipDetailText: String? = null,
    val packStatus: String? = null,
    val packHasAccess: Boolean = false
)
