/*
 * Disposal result for an effect that has nothing to clean up.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable18 : DisposableEffectResult {
    override fun dispose() {}
}
