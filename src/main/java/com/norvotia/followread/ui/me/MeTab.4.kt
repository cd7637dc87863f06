package com.norvotia.followread.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Loyalty
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.theme.AppVisualTokens

// Card showing the points balance (or an exchange prompt when logged out).
// Tapping the card opens the exchange when logged in, otherwise the login.
@Composable
private fun MePointsEntryRow(
    isLoggedIn: Boolean,
    points: Int,
    loading: Boolean,
    onLoginClick: () -> Unit,
    onExchangeClick: () -> Unit,
    onLogsClick: () -> Unit
) {
    // Clip comes before clickable so the ripple stays inside the rounded corners; the Surface
    // shape alone does not bound the ripple.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(onClick = if (isLoggedIn) onExchangeClick else onLoginClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative, since the text beside it carries the meaning for accessibility.
            Icon(
                imageVector = Icons.Outlined.Loyalty,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) takes the leftover width, pushing the trailing row to the end despite
            // Arrangement.Start.
            Text(
                text = if (isLoggedIn) "积分余额：$points" else "积分兑换",
                modifier = Modifier.weight(1f),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Nested clickable: a tap here runs onLogsClick instead of the card's action, even
                // when logged out. It is disabled while loading, so taps then fall through to the
                // card.
                Text(
                    text = "明细",
                    modifier = Modifier.clickable(enabled = !loading, onClick = onLogsClick),
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Not clickable itself; a tap lands on the card, so when logged out it opens the
                // login.
                Text(
                    text = if (loading) "加载中" else "去兑换 ›",
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
