package com.norvotia.followread.ui.player

// Default callback that does nothing.
internal val NoOpOpenSentencePractice: () -> Unit = {}
