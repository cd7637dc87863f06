/*
 * Compose disposal hook that removes the given observer from the process-wide lifecycle, so it no
 * longer hears app lifecycle events.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

private class ProcessLifecycleObserverRemoval(private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
