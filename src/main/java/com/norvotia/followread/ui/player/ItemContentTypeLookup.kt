/*
 * Function object that gives a lazy-list content type for an index in items.
 */
package com.norvotia.followread.ui.player

internal class ItemContentTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
