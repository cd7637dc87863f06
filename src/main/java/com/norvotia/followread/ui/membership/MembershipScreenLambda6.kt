/*
 * Sets the shared selected index back to 0, and because it is suspend it can only be called from a
 * coroutine.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.runtime.MutableIntState

internal suspend fun resetSelectedIndex(selectedIndex: MutableIntState) {
    selectedIndex.intValue = 0
}
