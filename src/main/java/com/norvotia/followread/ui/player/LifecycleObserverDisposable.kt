/*
 * When the effect is disposed, removes the observer from the process-wide lifecycle, so it no
 * longer receives app-level lifecycle events.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

private class LifecycleObserverDisposable(
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
