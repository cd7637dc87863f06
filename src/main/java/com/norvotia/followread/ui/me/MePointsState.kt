/*
 * Immutable points UI state. By default the balance is zero and nothing is loading.
 */
package com.norvotia.followread.ui.me

internal data class MePointsState(
    val balance: Int = 0,
    val loading: Boolean = false,
)
