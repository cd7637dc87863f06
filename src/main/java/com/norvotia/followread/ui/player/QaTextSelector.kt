/*
 * Maps a text paired with two Long values to the text alone.
 */
package com.norvotia.followread.ui.player

object QaTextSelector : (Pair<String, Pair<Long, Long>>) -> CharSequence {
    override fun invoke(it: Pair<String, Pair<Long, Long>>) = it.first
}
