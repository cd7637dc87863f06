/*
 * Callback that sets the shared tag-filter state to null, clearing any pending tag.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState

private class ClearTagFilterAction(
    private val tagToFilterOnReturn: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        tagToFilterOnReturn.value = null
    }
}
