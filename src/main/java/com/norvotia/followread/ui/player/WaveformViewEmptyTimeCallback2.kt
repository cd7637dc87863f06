/*
 * File-private no-op time callback; the Double passed in is discarded.
 */
package com.norvotia.followread.ui.player

private val emptyTimeCallback: (Double) -> Unit = {}
