/*
 * Turns a per-item key function into an index-based key lookup over a fixed item list.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/** 按索引解析列表 key */
private class ItemKeyAtIndex(
    private val key: (BaiduFileItem) -> Any,
    private val items: List<BaiduFileItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
