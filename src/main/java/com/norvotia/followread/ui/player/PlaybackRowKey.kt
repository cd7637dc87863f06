/*
 * Turns a per-item key lambda into a lookup by index over a fixed list.
 */
package com.norvotia.followread.ui.player

internal class PlaybackRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
