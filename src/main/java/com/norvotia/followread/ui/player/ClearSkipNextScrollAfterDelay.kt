/*
 * Waits 200 ms and then clears a raised skip-next-scroll flag; if the flag is already false, it
 * returns at once without waiting.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend inline fun clearSkipNextScrollAfterDelay(skipNextScrollByUserReleaseState: MutableState<Boolean>) {
    if (skipNextScrollByUserReleaseState.value) {
        delay(200L)
        skipNextScrollByUserReleaseState.value = false
    }
}
