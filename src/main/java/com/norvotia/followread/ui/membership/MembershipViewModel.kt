/*
 * Loads membership plans, products and the current user into one UI state flow, and runs purchases
 * as order creation, a WeChat or Alipay payment, then polling the order until the server marks it
 * paid. loadData runs when the view model is created and again after each confirmed purchase. Each
 * step copies the current state, so fields a step does not name keep their last value. Failures at
 * any point become a readable message in error or purchaseMessage instead of propagating, and
 * purchaseSucceeded emits a one-shot signal only once the server confirms payment.
 */
package com.norvotia.followread.ui.membership

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.CreateOrderBody
import com.norvotia.followread.api.ProductItem
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.User
import com.norvotia.followread.ui.auth.AlipayPayManager
import com.norvotia.followread.ui.auth.WeChatPayManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shared tag for every log line in this file.
 */
private const val TAG = "MembershipBanner"

class MembershipViewModel(
    private val api: ApiService
) : ViewModel() {

    private val _uiState = MutableStateFlow(MembershipUiState())
    val uiState: StateFlow<MembershipUiState> = _uiState.asStateFlow()
    /**
     * A buffer of one lets tryEmit succeed while a collector is still busy; with no replay, a
     * signal emitted when nobody is collecting is dropped.
     */
    private val _purchaseSucceeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val purchaseSucceeded: SharedFlow<Unit> = _purchaseSucceeded.asSharedFlow()

    /**
     * Loading starts on construction, so screens get data without calling loadData first.
     */
    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            // Clearing error and purchaseMessage here means any earlier message is gone once a
            // reload begins.
            _uiState.value = _uiState.value.copy(loading = true, error = null, purchaseMessage = null)

            // Every throw inside, including exceptions from the api calls, becomes a failure whose
            // message ends up in error.
            val result = runCatching {
                val plans = api.getMembershipPlans()
                // Each response passes three checks: HTTP success, a non-null body, then the
                // body's own isSuccess flag, and each check has its own message; for example, an
                // HTTP 500 gives the text built from the response with the plans fallback label.
                if (!plans.isSuccessful) throw IllegalStateException(plans.buildApiErrorMessage("加载权益配置失败"))
                val plansBody = plans.body() ?: throw IllegalStateException("加载权益配置失败")
                if (!plansBody.isSuccess) throw IllegalStateException(plansBody.message ?: "获取失败")

                // Products are requested only after plans have succeeded, so a plans failure skips
                // this call entirely.
                val products = api.getProducts()
                if (!products.isSuccessful) throw IllegalStateException(products.buildApiErrorMessage("加载商品失败"))
                val productsBody = products.body() ?: throw IllegalStateException("加载商品失败")
                if (!productsBody.isSuccess) throw IllegalStateException(productsBody.message ?: "获取失败")

                var user: User? = null
                // The current user is optional; a failure here does not fail the whole load
                runCatching {
                    // This inner runCatching swallows any exception, so a failed user fetch leaves
                    // user null while the load still succeeds.
                    val userRes = api.getCurrentUser()
                    if (userRes.isSuccessful) {
                        val body = userRes.body()
                        // A user is taken only when the HTTP call succeeds, the body exists,
                        // isSuccess is true and data is present; otherwise only a log line records
                        // the miss.
                        if (body != null && body.isSuccess && body.data != null) {
                            user = body.data
                            Log.d(TAG, "[getCurrentUser] membershipPlanName=${user?.membershipPlanName?.takeIf { it.isNotBlank() }}, membershipDurationType=${user?.membershipDurationType?.takeIf { it.isNotBlank() }}, membershipValidUntil=${user?.membershipValidUntil?.takeIf { it.isNotBlank() }}, totalImportSec=${user?.totalImportSeconds}")
                        } else {
                            Log.d(TAG, "[getCurrentUser] no user data: isSuccess=${body?.isSuccess}, data=${body?.data}")
                        }
                    } else {
                        Log.w(TAG, "[getCurrentUser] failed: code=${userRes.code()}")
                    }
                }

                // Null plan or product lists become empty lists, so a successful load never stores
                // null for them.
                Triple(
                    plansBody.data.orEmpty(),
                    productsBody.data.orEmpty(),
                    user
                )
            }

            // Blank strings become null, so the UI only has to test for null; a plan name of "  "
            // is stored as null, and with no user every membership field resets to null instead of
            // keeping old values.
            result.onSuccess { (plans, products, user) ->
                val membershipPlanName = user?.membershipPlanName?.takeIf { it.isNotBlank() }
                val membershipDurationType = user?.membershipDurationType?.takeIf { it.isNotBlank() }
                val membershipValidUntil = user?.membershipValidUntil?.takeIf { it.isNotBlank() }
                // Import seconds pass through unchanged, including null when no user was loaded.
                val baseImportSec = user?.baseImportSeconds
                val addonImportSec = user?.addonImportSeconds
                val creditImportSec = user?.creditImportSeconds
                val totalImportSec = user?.totalImportSeconds
                Log.d(TAG, "[loadData] state updated: membershipPlanName=$membershipPlanName, membershipDurationType=$membershipDurationType, membershipValidUntil=$membershipValidUntil")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    plans = plans,
                    products = products,
                    membershipPlanName = membershipPlanName,
                    membershipDurationType = membershipDurationType,
                    membershipValidUntil = membershipValidUntil,
                    baseImportRemainingSec = baseImportSec,
                    addonImportRemainingSec = addonImportSec,
                    creditImportRemainingSec = creditImportSec,
                    totalImportRemainingSec = totalImportSec,
                    error = null
                )
            }

            // Failure changes only loading and error, so plans, products and membership fields
            // from the last successful load stay visible.
            result.onFailure { t ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = t.message ?: "加载失败"
                )
            }
        }
    }

    /**
     * Creates an order for the product, opens the chosen payment SDK with the server's prepay
     * data, then polls the order to confirm payment; paymentChannel must be "wechat" or "alipay".
     */
    fun buyProduct(context: Context, product: ProductItem, paymentChannel: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(purchasing = true, purchaseMessage = null)
            val result = runCatching {
                val createOrderRes = api.createOrder(CreateOrderBody(bizType = product.bizType, productCode = product.code))
                if (!createOrderRes.isSuccessful) throw IllegalStateException(createOrderRes.buildApiErrorMessage("下单失败"))
                val orderBody = createOrderRes.body() ?: throw IllegalStateException("下单失败")
                // Missing data counts as a failure because orderNo is needed for the prepay call
                // and the polling.
                if (!orderBody.isSuccess || orderBody.data == null) throw IllegalStateException(orderBody.message ?: "下单失败")
                val orderNo = orderBody.data.orderNo

                when (paymentChannel) {
                    "wechat" -> {
                        val prepayRes = api.createWechatPrepay(orderNo)
                        if (!prepayRes.isSuccessful) throw IllegalStateException(prepayRes.buildApiErrorMessage("拉起微信支付失败"))
                        val prepayBody = prepayRes.body() ?: throw IllegalStateException("拉起微信支付失败")
                        val prepay = prepayBody.data ?: throw IllegalStateException(prepayBody.message ?: "拉起微信支付失败")
                        // requestPay returns a Result; getOrElse turns its failure into an
                        // exception for the outer runCatching, and success here only means the SDK
                        // flow returned, since payment is confirmed by the polling below.
                        WeChatPayManager.requestPay(context, prepay).getOrElse { err ->
                            throw IllegalStateException(err.message ?: "微信支付失败")
                        }
                    }
                    "alipay" -> {
                        val prepayRes = api.createAlipayPrepay(orderNo)
                        if (!prepayRes.isSuccessful) throw IllegalStateException(prepayRes.buildApiErrorMessage("拉起支付宝失败"))
                        val prepayBody = prepayRes.body() ?: throw IllegalStateException("拉起支付宝失败")
                        val prepay = prepayBody.data ?: throw IllegalStateException(prepayBody.message ?: "拉起支付宝失败")
                        // Alipay takes an Activity resolved from the context and only the prepay's
                        // orderString.
                        val activity = AlipayPayManager.requireActivity(context)
                        AlipayPayManager.requestPay(activity, prepay.orderString).getOrElse { err ->
                            throw IllegalStateException(err.message ?: "支付宝支付失败")
                        }
                    }
                    else -> throw IllegalStateException("不支持的支付方式")
                }

                // Poll the order until the server reports it as paid
                var confirmed = false
                // Up to ten status requests; a delay follows only a non-null status that is not
                // paid, 1200 ms for the first four and 1800 ms afterwards, so ten unpaid replies
                // wait 4×1200 + 6×1800 = 15600 ms, while HTTP failures or a null status go
                // straight to the next request.
                for (index in 0 until 10) {
                    val orderRes = api.getOrder(orderNo)
                    if (orderRes.isSuccessful) {
                        val status = orderRes.body()?.data?.status
                        if (status != null) {
                            // Case-insensitive, so "PAID" also counts as paid.
                            if (status.equals("paid", ignoreCase = true)) {
                                confirmed = true
                                break
                            }
                            val waitMs = if (index < 4) 1200L else 1800L
                            delay(waitMs)
                        }
                    }
                }
                if (!confirmed) {
                    // Ending without a paid status is reported as a failure whose message tells
                    // the user to refresh the membership page later.
                    throw IllegalStateException("支付结果确认中，请稍后在会员页刷新")
                }
            }
            // The signal is emitted before the success message is set, and the reload afterwards
            // refreshes plan and remaining seconds.
            result.onSuccess {
                _purchaseSucceeded.tryEmit(Unit)
                _uiState.value = _uiState.value.copy(purchasing = false, purchaseMessage = "购买成功")
                loadData()
            }
            // Failure clears purchasing and shows the thrown message, with a generic fallback when
            // it has none.
            result.onFailure { t ->
                _uiState.value = _uiState.value.copy(purchasing = false, purchaseMessage = t.message ?: "购买失败")
            }
        }
    }
}
