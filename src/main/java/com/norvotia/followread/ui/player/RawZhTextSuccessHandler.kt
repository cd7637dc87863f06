/*
 * Resumes a suspended ML Kit text recognition coroutine with the recognized Text when the task
 * succeeds.
 */
package com.norvotia.followread.ui.player

class RawZhTextSuccessHandler(
    private val cont: kotlinx.coroutines.CancellableContinuation<com.google.mlkit.vision.text.Text>
) : (com.google.mlkit.vision.text.Text) -> Unit {

    override fun invoke(res: com.google.mlkit.vision.text.Text) {
        // If the coroutine was already cancelled, res is dropped and the handler ignores the
        // cause.
        cont.resume(res, NoOpCancellationHandler)
    }
}
