package com.norvotia.followread.ui.player

/**
 * Adapts a key function of index and item into an index-only lookup.
 */
private class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
