/*
 * Renders the fixed label "复制邀请码" (copy invite code) as a Text, callable only with a RowScope
 * receiver.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInviteFriendsScreenKt3 {
    @Composable
    operator fun RowScope.invoke() { Text("复制邀请码") } }
