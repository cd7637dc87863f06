/*
 * Maps each list index to a null content type, so all segment rows share one type.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

internal class SegmentItemContentType(private val items: List<Segment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
