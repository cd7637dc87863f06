/*
 * Signals an expired cast session; TvCastSession throws it when a 403 survives refresh.
 */
package com.norvotia.followread.ui.cast

class TvCastSessionExpiredException(
    message: String = "投屏会话已失效，请重新输入电视 PIN 配对"
) : IllegalStateException(message)
