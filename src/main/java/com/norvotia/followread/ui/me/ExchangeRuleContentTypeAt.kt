package com.norvotia.followread.ui.me

import com.norvotia.followread.api.PointsExchangeRuleDto

/** 积分中心 Screen 的 rules LazyColumn 按下标取 contentType：绑定 contentType lambda 与 items 列表。 */
class ExchangeRuleContentTypeAt(
    private val contentType: (PointsExchangeRuleDto) -> Any?,
    private val items: List<PointsExchangeRuleDto>,
) : (Int) -> Any? {
    /**
     * With ExchangeRuleNullType every row gets null, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
