package com.norvotia.followread.ui.me

import com.norvotia.followread.api.PointsExchangeRuleDto

/** 积分中心 Screen：rules LazyColumn 的 contentType（null）。 */
object ExchangeRuleNullType : (PointsExchangeRuleDto) -> Any? { override fun invoke(r: PointsExchangeRuleDto): Any? = null }
