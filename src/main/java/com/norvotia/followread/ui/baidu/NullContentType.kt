/*
 * Content-type function that returns null for every item, whatever its input.
 */
package com.norvotia.followread.ui.baidu

/** 列表项 contentType，恒为 null */
private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
