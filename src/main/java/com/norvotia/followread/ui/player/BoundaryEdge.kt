/*
 * Two boundary edge values, A and B, carrying no data.
 */
package com.norvotia.followread.ui.player

enum class BoundaryEdge {
    A,
    B,
}
