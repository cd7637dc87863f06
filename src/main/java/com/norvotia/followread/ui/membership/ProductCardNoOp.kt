/*
 * A single shared zero-argument function object whose call has no effect.
 */
package com.norvotia.followread.ui.membership

import kotlin.jvm.internal.Lambda

internal object ProductCardNoOp : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Returns Unit immediately without touching any state.
     */
    override fun invoke() {
    }
}
