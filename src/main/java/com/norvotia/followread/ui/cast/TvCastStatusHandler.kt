package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

private class TvCastStatusHandler(
    private val castStatus: MutableState<String?>,
) : (String?) -> Unit {
    /**
     * Null is stored as-is rather than ignored.
     */
    override fun invoke(s: String?) {
        castStatus.value = s
    }
}
