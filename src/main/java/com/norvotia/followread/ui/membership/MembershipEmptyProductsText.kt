/*
 * Shows a padded, muted message when the membership screen has no products to buy, with wording
 * chosen by the selected tab.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MembershipEmptyProductsText(selectedTab: MutableIntState) {
    Text(
        text = if (selectedTab.intValue == 0) "暂无可购会员商品" else "暂无可购时长包",
        modifier = Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
