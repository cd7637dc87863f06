/*
 * Adapts a key function taking index and segment into an index-only lookup over the list.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

private class SegmentItemKey(
    private val key: (Int, Segment) -> Any,
    private val items: List<Segment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
