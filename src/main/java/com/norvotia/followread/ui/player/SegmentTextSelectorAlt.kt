/*
 * Private mapping identical to SegmentTextSelector: it returns the segment String and ignores the
 * Long pair.
 */
package com.norvotia.followread.ui.player

private object SegmentTextSelectorAlt : (Pair<String, Pair<Long, Long>>) -> CharSequence {
    override fun invoke(it: Pair<String, Pair<Long, Long>>): CharSequence {
        return it.first
    }
}
