package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.api.PointsExchangeBody
import com.norvotia.followread.api.PointsExchangeResultDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.api.buildApiErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs on the IO dispatcher and reports errors as a failed Result instead of throwing.
 */
class StudyRepository(private val api: ApiService) {
    suspend fun getMyOrders(page: Int = 1, pageSize: Int = 20): Result<List<OrderDto>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getMyOrders(page = page, pageSize = pageSize)
                // Checks run in order: HTTP status, then body presence, then the business flag,
                // each with its own message.
                if (!response.isSuccessful) {
                    throw IllegalStateException(buildApiErrorMessage(response, "获取订单失败"))
                }
                val body = response.body() ?: run {
                    throw IllegalStateException("Empty response")
                }
                if (!body.isSuccess) {
                    throw IllegalStateException(body.message ?: "获取订单失败")
                }
                // A successful reply without data yields an empty list rather than a failure.
                body.data ?: emptyList()
            }
        }

    /**
     * Succeeds with Unit only when all three checks pass; no data is read.
     */
    suspend fun hideMyOrderFromList(orderNo: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.hideMyOrderFromList(orderNo = orderNo)
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "移除订单失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "移除订单失败")
            }
        }
    }

    suspend fun getPointsExchangeRules(): Result<List<PointsExchangeRuleDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getPointsExchangeRules()
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "获取兑换规则失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            // Unlike the order list, a missing data field counts as failure here, so callers never
            // receive an empty rule list from a null payload.
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取兑换规则失败")
            }
            body.data
        }
    }

    /**
     * Succeeds only when the reply carries a result; a null data field fails even if isSuccess is
     * true.
     */
    suspend fun exchangePoints(ruleId: Long, requestNo: String): Result<PointsExchangeResultDto> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.exchangePoints(PointsExchangeBody(ruleId = ruleId, requestNo = requestNo))
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "积分兑换失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            if (!body.isSuccess || body.data == null) {
                // Limit codes get fixed messages; anything else uses the server message.
                throw IllegalStateException(
                    when (body.bizCode) {
                        "POINTS_EXCHANGE_DAILY_LIMIT" -> "今日已兑换过，明天再来"
                        "POINTS_EXCHANGE_MONTHLY_LIMIT" -> "本月最多可兑换60分钟导入时长"
                        else -> body.message ?: "积分兑换失败"
                    },
                )
            }
            body.data
        }
    }

}
