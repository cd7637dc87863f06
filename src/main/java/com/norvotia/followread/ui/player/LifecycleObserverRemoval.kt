/*
 * Disposal result that unregisters the observer from the application process lifecycle once
 * Compose disposes the owning effect.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

class LifecycleObserverRemoval(
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
}
