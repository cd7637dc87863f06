/*
 * Turns a per-item key lambda into an index-based one by looking up items[index].
 */
package com.norvotia.followread.ui.me

class MyOrdersItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
