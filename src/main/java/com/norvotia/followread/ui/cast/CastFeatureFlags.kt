package com.norvotia.followread.ui.cast

/** 投屏入口总开关。 */
const val SHOW_CAST_ENTRY = false
