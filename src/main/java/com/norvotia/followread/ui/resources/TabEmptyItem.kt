/*
 * Lazy list item that shows a fixed empty-state message through EmptyView.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 精选列表为空时的占位项 */
@Composable
fun LazyItemScope.TabEmptyItem() {
    EmptyView("当前还没有精选素材")
}
