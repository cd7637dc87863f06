/*
 * Picks the text from a text-and-Long-pair entry, discarding both numbers.
 */
package com.norvotia.followread.ui.player

internal object TranscribeTextSelector : (Pair<String, Pair<Long, Long>>) -> CharSequence {
    override fun invoke(it: Pair<String, Pair<Long, Long>>): CharSequence = it.first
}
