/*
 * Renders the fixed label "微信分享给好友" (share with friends on WeChat) as a Text within a RowScope
 * receiver.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInviteFriendsScreenKt5 {
    @Composable
    operator fun RowScope.invoke() { Text("微信分享给好友") } }
