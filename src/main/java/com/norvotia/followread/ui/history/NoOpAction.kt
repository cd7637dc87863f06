package com.norvotia.followread.ui.history

/**
 * A shared do-nothing action for places that need a callback but have no work to do.
 */
internal val NoOpAction: () -> Unit = {}
