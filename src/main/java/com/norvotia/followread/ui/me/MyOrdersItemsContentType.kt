/*
 * Turns a per-item contentType lambda into an index-based one by looking up items[index].
 */
package com.norvotia.followread.ui.me

class MyOrdersItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
