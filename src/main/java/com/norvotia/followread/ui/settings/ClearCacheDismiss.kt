/*
 * Dismisses the clear-cache dialog by hiding it and leaving the cache untouched.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

private class ClearCacheDismiss(
    private val showClearCacheConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearCacheConfirm.value = false
    }
}
