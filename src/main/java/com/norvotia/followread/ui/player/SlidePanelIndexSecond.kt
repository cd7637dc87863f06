/*
 * Another identity index mapping, returning its integer argument as it is.
 */
package com.norvotia.followread.ui.player

private val SlidePanelIndexSecond: (Int) -> Int = { it }
