package com.norvotia.followread.ui.me

/** 积分中心 Screen：默认的空回调。 */
private object PointsExchangeScreenEmptyAction : () -> Unit { override fun invoke() {} }
