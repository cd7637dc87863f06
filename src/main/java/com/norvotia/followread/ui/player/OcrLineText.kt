/*
 * Selector that returns a line's text, usable as a joinToString transform.
 */
package com.norvotia.followread.ui.player

internal object OcrLineText : (OcrLine) -> CharSequence {
    override fun invoke(line: OcrLine) = line.text
}
