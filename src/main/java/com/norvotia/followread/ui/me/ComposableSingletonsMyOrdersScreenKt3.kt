/*
 * Renders the fixed label "加载更多" (load more) as a Text, callable only with a RowScope receiver.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMyOrdersScreenKt3 {
    @Composable
    operator fun RowScope.invoke() { Text("加载更多") } }
