/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/** 按索引解析列表 contentType */
private class ContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<BaiduFileItem>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
