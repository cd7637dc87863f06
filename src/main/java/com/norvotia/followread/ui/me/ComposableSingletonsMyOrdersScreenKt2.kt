/*
 * Emits an empty Spacer 8 dp tall as lazy list item content; the LazyItemScope receiver means it
 * can only be called inside a lazy list item.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMyOrdersScreenKt2 {
    @Composable
    operator fun LazyItemScope.invoke() { Spacer(modifier = Modifier.height(8.dp)) } }
