/*
 * Renders the fixed label "返回" (back) as a Text, callable only where a RowScope is the receiver.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object InviteFriendsErrorBackLabel {
    @Composable
    operator fun RowScope.invoke() { Text("返回") } }
