/*
 * Defines a shared no-op callback taking no arguments and returning nothing.
 */
package com.norvotia.followread.ui.player

private val SlidePanelEmptyAction: () -> Unit = {}
