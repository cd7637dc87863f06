package com.norvotia.followread.ui.membership

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.MembershipPlanItem
import com.norvotia.followread.api.ProductItem

/** LazyRow content for the current products. */
private class MembershipScreenLambda11(
    private val currentProducts: List<ProductItem>,
    private val selectedIndexClamped: Int,
    private val planByCode: Map<String, MembershipPlanItem>,
    private val selectedIndex: MutableIntState
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Items are keyed by product code so item state follows its product when the list changes.
        // Codes must be unique, because duplicate keys make the lazy list throw.
        lazyRow.items(
            count = currentProducts.size,
            key = { index -> currentProducts[index].code },
            contentType = { null }
        ) { index ->
            val product = currentProducts[index]
            // Null when the product has no plan code or that code is missing from planByCode.
            val importQuotaSec = product.planCode?.let { planByCode[it]?.importQuotaSeconds }
            val itemSelected = index == selectedIndexClamped
            // Remembered per index so the card keeps the same click handler across recompositions.
            val onClick = remember(index) {
                { selectedIndex.intValue = index }
            }
            ProductCard(
                product = product,
                importQuotaSeconds = importQuotaSec,
                selected = itemSelected,
                onClick = onClick,
                modifier = Modifier.width(156.dp)
            )
        }
    }
}
