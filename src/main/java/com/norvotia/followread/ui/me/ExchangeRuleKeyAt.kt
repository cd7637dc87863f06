package com.norvotia.followread.ui.me

import com.norvotia.followread.api.PointsExchangeRuleDto

/**
 * 积分中心 Screen 的 rules LazyColumn 按下标取 key，
 * 等价于 `items(items = ..., key = { it.id }, contentType = { null })` 中的 key。
 */
class ExchangeRuleKeyAt(
    private val key: (PointsExchangeRuleDto) -> Any,
    private val items: List<PointsExchangeRuleDto>,
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
