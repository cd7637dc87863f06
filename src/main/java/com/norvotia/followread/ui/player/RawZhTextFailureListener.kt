/*
 * Resumes a suspended ML Kit text recognition coroutine by throwing the failed task's exception at
 * its suspension point.
 */
package com.norvotia.followread.ui.player

import kotlin.coroutines.resumeWithException

class RawZhTextFailureListener(
    private val cont: kotlinx.coroutines.CancellableContinuation<com.google.mlkit.vision.text.Text>
) : com.google.android.gms.tasks.OnFailureListener {

    override fun onFailure(e: Exception) {
        cont.resumeWithException(e)
    }
}
