/*
 * Wraps a Kotlin function as a Play services success listener, passing each result straight to it.
 */
package com.norvotia.followread.ui.player

class FunctionOnSuccessListener<T>(
    private val function: (T) -> Unit
) : com.google.android.gms.tasks.OnSuccessListener<T> {

    override fun onSuccess(res: T) {
        function(res)
    }
}
