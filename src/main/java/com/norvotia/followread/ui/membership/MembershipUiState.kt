/*
 * Immutable snapshot of the membership screen, holding load and purchase flags, an error, the
 * fetched plans and products, current membership details and remaining import seconds per source.
 */
package com.norvotia.followread.ui.membership

import com.norvotia.followread.api.MembershipPlanItem
import com.norvotia.followread.api.ProductItem

/**
 * The defaults start in the loading state with empty lists and null details.
 */
data class MembershipUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val plans: List<MembershipPlanItem> = emptyList(),
    val products: List<ProductItem> = emptyList(),
    val purchasing: Boolean = false,
    val purchaseMessage: String? = null,
    // 会员信息
    val membershipPlanName: String? = null,
    val membershipDurationType: String? = null,
    val membershipValidUntil: String? = null,
    // 各类导入剩余秒数
    val baseImportRemainingSec: Int? = null,
    val addonImportRemainingSec: Int? = null,
    val creditImportRemainingSec: Int? = null,
    val totalImportRemainingSec: Int? = null,
)
