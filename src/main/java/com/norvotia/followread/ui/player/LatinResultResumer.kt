/*
 * Success callback for ML Kit text recognition that resumes the waiting coroutine with the
 * recognized Text.
 */
package com.norvotia.followread.ui.player

import com.google.mlkit.vision.text.Text

import kotlinx.coroutines.CancellableContinuation

internal class LatinResultResumer(
    private val cont: CancellableContinuation<Text>
) : (Text) -> Unit {
    override fun invoke(text: Text) {
        cont.resume(text, onCancellation = LatinResultCancellation)
    }
}
