/*
 * Immutable host and port pair for a TV; equality compares both fields.
 */
package com.norvotia.followread.ui.cast

data class TvEndpoint(
    val host: String,
    val port: Int
)
