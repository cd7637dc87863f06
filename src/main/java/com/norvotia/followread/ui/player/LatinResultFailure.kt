/*
 * Turns an ML Kit task failure into an exception for the coroutine that awaits text recognition.
 */
package com.norvotia.followread.ui.player

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.text.Text

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class LatinResultFailure(
    private val cont: CancellableContinuation<Text>
) : OnFailureListener {
    /**
     * The suspended caller gets this exception back as if its call had thrown it.
     */
    override fun onFailure(error: Exception) {
        cont.resumeWithException(error)
    }
}
