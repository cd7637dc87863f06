package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same label as InviteFriendsErrorBackLabel, kept as a separate object.
 */
internal object ComposableSingletonsInviteFriendsScreenKt2 {
    @Composable
    operator fun RowScope.invoke() { Text("返回") } }
