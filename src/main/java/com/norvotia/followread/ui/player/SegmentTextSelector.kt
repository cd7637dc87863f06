/*
 * Maps a transcript segment to its text and drops the Long pair, for use with joinToString.
 */
package com.norvotia.followread.ui.player

internal object SegmentTextSelector : (Pair<String, Pair<Long, Long>>) -> CharSequence {
    override fun invoke(it: Pair<String, Pair<Long, Long>>): CharSequence {
        return it.first
    }
}
