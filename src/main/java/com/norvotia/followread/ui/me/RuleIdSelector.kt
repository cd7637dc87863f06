package com.norvotia.followread.ui.me

import com.norvotia.followread.api.PointsExchangeRuleDto

/** 积分中心 Screen：rules 列表 key（id）。 */
private object RuleIdSelector : (PointsExchangeRuleDto) -> Long { override fun invoke(r: PointsExchangeRuleDto) = r.id }
