/*
 * Stateless function object that labels a receiver by its ip value alone.
 */
package com.norvotia.followread.ui.cast

internal object TvReceiverIpLabel : (TvReceiverDevice) -> CharSequence {
    override fun invoke(it: TvReceiverDevice) = it.ip
}
