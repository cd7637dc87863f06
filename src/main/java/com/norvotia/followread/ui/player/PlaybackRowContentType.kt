/*
 * Turns a per-item content-type lambda into a lookup by index over a fixed list.
 */
package com.norvotia.followread.ui.player

internal class PlaybackRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
