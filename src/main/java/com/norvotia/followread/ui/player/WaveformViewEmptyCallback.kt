/*
 * Holds a file-private no-op callback that does nothing when invoked.
 */
package com.norvotia.followread.ui.player

private val emptyCallback: () -> Unit = {}
