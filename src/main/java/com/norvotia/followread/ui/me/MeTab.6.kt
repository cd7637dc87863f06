package com.norvotia.followread.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.theme.AppVisualTokens

@Composable
private fun MeMembershipEntryRow(
    isLoggedIn: Boolean,
    isMember: Boolean,
    onMembershipClick: () -> Unit,
    onLoginClick: () -> Unit,
) {
    // isMember only picks the label. Where the tap goes depends on isLoggedIn alone, so a
    // logged-out member still sees the upgrade label but is sent to login.
    val title = if (isMember) "会员升级" else "会员开通"
    // Logged-out users are sent to login instead of the membership page
    val onClick = if (isLoggedIn) onMembershipClick else onLoginClick
    // The clip comes before clickable so the press ripple stays inside the rounded corners. The
    // shape is given again so the Surface draws its background, border and shadow with the same
    // radius.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        border = BorderStroke(1.dp, AppVisualTokens.border),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null description, accessibility services skip the icon and the title text
            // names the row.
            Icon(
                imageVector = Icons.Outlined.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) takes the spare width, which pushes the chevron to the trailing edge.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "›",
                color = AppVisualTokens.caption,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
