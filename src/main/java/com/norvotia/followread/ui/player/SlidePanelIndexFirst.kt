/*
 * Defines an identity mapping that returns the given index unchanged.
 */
package com.norvotia.followread.ui.player

private val SlidePanelIndexFirst: (Int) -> Int = { it }
