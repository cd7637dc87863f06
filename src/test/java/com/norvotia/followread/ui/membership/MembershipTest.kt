/*
 * Robolectric tests of the membership centre, reached from the Me tab. openMeTabAs logs in and
 * opens Me, then openMembership and payWith walk to the product list and through the payment
 * sheet. Neither payment channel completes in the app here: WeChat reports it is not installed and
 * Alipay ends as cancelled. markAlipayOrderPaid therefore finds the prepaid order in the backend's
 * request log and marks it paid. Reopening the pages then shows what the server confirmed: the
 * membership in one test, and the duration pack's order and quota in the other.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.main.MainTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The membership centre from the Me tab: products, paying, and a membership the server confirms. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    private fun openMembership() {
        // The monthly product appearing means the product list has loaded.
        compose.onNodeWithText("会员开通").performScrollTo().performClick()
        compose.waitForText("月度会员")
    }

    /**
     * Expects the agreement box to be ticked already; otherwise the buy button asks for consent
     * instead of opening the payment sheet.
     */
    private fun payWith(channel: String) {
        compose.onNode(hasText("立即购买") and hasClickAction()).performClick()
        compose.waitForText("选择支付方式")
        compose.onNodeWithText(channel).performClick()
        compose.onNodeWithText("确认支付").performClick()
    }

    private fun openMeTabAs(phone: String) {
        runBlocking {
            val (access, refresh) = backend.loginAs(phone)
            TokenStore(app).saveTokens(access, refresh)
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText(MainTab.ME.label)
        compose.onNodeWithText(MainTab.ME.label).performClick()
    }

    /** The Alipay order that the page prepaid is still unpaid; the test alone marks it paid on the server. */
    private fun markAlipayOrderPaid() {
        // Takes the order number from the logged prepay request path; single() requires exactly
        // one Alipay prepay request so far in the test.
        val orderNo = backend.requests().mapNotNull { Regex("POST /api/membership/orders/([^/]+)/alipay-prepay").find(it) }
            .single().groupValues[1]
        // The order must still be unpaid before the test marks it, which shows the cancelled
        // in-app payment did not settle it.
        assertNotEquals("paid", backend.orderStatus(orderNo))
        // The server's mark-paid call must report success.
        assertEquals(true, backend.markOrderPaid(orderNo))
    }

    @Test
    fun productsAreListedPaymentsStayUnpaidAndAPaidOrderShowsTheMembership() {
        openMeTabAs("13800000201")
        openMembership()
        compose.onNodeWithText("年度会员").assertExists()
        compose.onNode(hasText("时长包") and hasClickAction()).performClick()
        compose.waitForText("加购60分钟导入时长")
        compose.onNode(hasText("会员") and hasClickAction()).performClick()
        compose.waitForText("月度会员")

        // The agreement comes first.
        compose.onNode(hasText("立即购买") and hasClickAction()).performClick()
        // Tapping buy with the box unticked shows the consent prompt; ticking the only toggleable
        // node then accepts the agreement.
        compose.waitForText("请先阅读并同意 《会员服务协议》和 《隐私政策》")
        compose.onNode(isToggleable()).performClick()

        payWith("微信支付")
        compose.waitForText("未安装微信")

        payWith("支付宝")
        compose.waitForText("已取消支付")
        markAlipayOrderPaid()
        // The page shows it once it loads again.
        compose.onNodeWithContentDescription("返回").performClick()
        // Leaving and reopening the page reloads it from the server, which now reports the
        // standard membership.
        openMembership()
        compose.waitForText("标准会员")
    }

    @Test
    fun aPaidDurationPackIsListedInMyOrdersAndItsQuota() {
        openMeTabAs("13800000202")
        openMembership()
        compose.onNode(hasText("时长包") and hasClickAction()).performClick()
        compose.waitForText("加购60分钟导入时长")
        // Ticks the agreement before paying, as payWith expects.
        compose.onNode(isToggleable()).performClick()
        payWith("支付宝")
        compose.waitForText("已取消支付")
        markAlipayOrderPaid()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("我的订单").performScrollTo().performClick()
        compose.waitForText("导入时长包")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("查看额度与有效期 ›").performScrollTo().performClick()
        // The quota page must list the duration pack that was just paid for.
        compose.waitForText("时长包")
    }
}
