/*
 * Holds app startup behind a privacy consent check, then sends members straight to the main screen
 * and shows everyone else a splash ad with a skip countdown. onCreate saves any invite code from
 * the launching link, wires the skip button and calls gateConsent. That leads to
 * proceedAfterConsent; for non-members, the flow waits for the ad SDK to be ready, then runs
 * loadSplashAd and showSplashAd. Skip taps, the countdown reaching zero, timeout, load or render
 * failure, ad close and return from background all end in startMain, whose finished flag lets it
 * navigate once. All delayed work shares one main-looper Handler, which startMain and onDestroy
 * clear.
 */
package com.norvotia.followread

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.ConsentStore
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.invite.InviteCodeCache
import com.norvotia.followread.ui.legal.ConsentDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
    }

    /** 闪屏广告位 codeId */
    private val codeIdSplash = "YOUR_SPLASH_CODE_ID"

    /**
     * The label starts at this value and reaches zero after that many one-second ticks: with 5 it
     * reads 5 down to 0, and main opens about 5 s after the countdown starts.
     */
    private val skipCountdownSec = 5

    private val handler = Handler(Looper.getMainLooper())

    private var skipButton: TextView? = null

    private var countdownLeftSec = skipCountdownSec
    /**
     * Set by startMain and onDestroy. Every runnable and callback checks it, so MainActivity is
     * started at most once.
     */
    private var finished = false
    /** 闪屏广告已展示过（从后台返回时兜底进入主页） */
    private var hasAdShown = false

    /** 闪屏广告加载等待上限（ms）；超时进入主页 */
    private val splashTimeout = 3500

    /**
     * Never reset. A non-ready SDK gets 12 retries: the 13th delayed check, about 3.25 s after the
     * first, gives up.
     */
    private var waitRetryCount = 0
    private val waitRetryMax = 12 // 约 3s（250ms * 12）

    /**
     * elapsedRealtime stamps for timing logs. tOnCreateMs and tLoadStartMs appear in the timeout
     * and failure messages.
     */
    private var tOnCreateMs: Long = 0L
    private var tLoadStartMs: Long = 0L
    private var tLoadSuccessMs: Long = 0L
    private var tRenderSuccessMs: Long = 0L
    private var tAdShowMs: Long = 0L

    /**
     * Shows the current count before checking it, so the label reads 0 as main opens. Otherwise it
     * decrements and reposts itself one second later.
     */
    private val skipCountdownRunnable = object : Runnable {
        override fun run() {
            if (finished) return
            val text = getString(R.string.splash_skip_with_countdown, countdownLeftSec)
            skipButton?.text = text

            if (countdownLeftSec <= 0) {
                startMain() // 到 0 自动进入主页
                return
            }
            countdownLeftSec--
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Backstop for when the ad neither fails nor shows in time. loadSplashAd posts it, and
     * onSplashAdShow and startMain cancel it.
     */
    private val splashTimeoutRunnable = Runnable {
        if (finished) return@Runnable
        Log.w(TAG, "Splash ad timeout")
        val tTimeout = SystemClock.elapsedRealtime()
        Log.w(TAG, "splash_timing timeout total=${tTimeout - tOnCreateMs}ms, since_load=${tTimeout - tLoadStartMs}ms")
        startMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken first, so the "total" in timing logs is measured from activity creation.
        tOnCreateMs = SystemClock.elapsedRealtime()
        // 邀请码：若从邀请链接点开，先把 code 捕获到缓存
        captureInviteFromDeepLinkIfAny()
        setContentView(R.layout.activity_splash)

        skipButton = findViewById<TextView>(R.id.splash_skip_button)
        // The skip button opens main at any point, even before an ad has loaded.
        skipButton?.setOnClickListener {
            startMain()
        }

        // 任何初始化或广告加载之前，先走隐私合规门控
        gateConsent()
    }

    /** 展示合规弹窗；用户同意后再初始化 Pangle & 进入广告/主页 */
    private fun gateConsent() {
        val store = ConsentStore(applicationContext)
        // Runs in lifecycleScope, so it is cancelled with the activity. No ad loading starts until
        // consent is settled.
        lifecycleScope.launch {
            if (!store.needsConsent()) {
                proceedAfterConsent()
            } else {
                showConsentDialog(store)
            }
        }
    }

    private fun showConsentDialog(consentStore: ConsentStore) {
        // Hidden during the dialog so a tap cannot bypass consent, and shown again only after
        // agreement.
        skipButton?.visibility = View.GONE
        ConsentDialog.show(
            this,
            {
                lifecycleScope.launch {
                    // Consent is saved and app-wide post-consent init runs before the ad flow,
                    // which polls FollowReadApp.sdkInitReady.
                    consentStore.recordConsent()
                    FollowReadApp.initAfterConsent(applicationContext)
                    skipButton?.visibility = View.VISIBLE
                    proceedAfterConsent()
                }
            },
            {
                // 暂不同意：直接退出
                finishAffinity()
                // After finishAffinity the process is killed, so nothing keeps running without
                // consent.
                Process.killProcess(Process.myPid())
            }
        )
    }

    /** 同意后：会员跳过广告，非会员走广告 + 倒计时 */
    private fun proceedAfterConsent() {
        lifecycleScope.launch {
            // Runs on IO. Without a token the result is false and no user lookup is made. A failed
            // getCurrentUser also counts as non-member through getOrNull.
            val isMember = withContext(Dispatchers.IO) {
                val repo = AuthRepository(tokenStore = TokenStore(applicationContext))
                if (!repo.hasToken()) return@withContext false
                repo.getCurrentUser().getOrNull()?.isMember == true
            }

            if (isMember) {
                handler.removeCallbacks(skipCountdownRunnable)
                handler.removeCallbacks(splashTimeoutRunnable)
                startMain()
            } else {
                // The countdown starts before the ad loads, so the skip label ticks during the SDK
                // wait and the load itself.
                startSkipCountdown()
                waitMediationReadyAndLoad()
            }
        }
    }

    private fun startSkipCountdown() {
        // Removing first keeps a second start from leaving two copies that would tick twice per
        // second.
        handler.removeCallbacks(skipCountdownRunnable)
        countdownLeftSec = skipCountdownSec
        handler.post(skipCountdownRunnable)
    }

    /** 等 Pangle sdkInitReady 再拉闪屏广告 */
    private fun waitMediationReadyAndLoad() {
        // Polls every 250 ms instead of blocking. The retry lambda calls this method again, which
        // checks readiness once more before reposting.
        if (FollowReadApp.sdkInitReady) {
            loadSplashAd()
            return
        }
        handler.postDelayed({
            if (FollowReadApp.sdkInitReady) {
                loadSplashAd()
                return@postDelayed
            }
            if (waitRetryCount >= waitRetryMax) {
                Log.w(TAG, "Pangle sdk not ready, skip splash ad")
                startMain()
                return@postDelayed
            }
            waitRetryCount++
            waitMediationReadyAndLoad()
        }, 250)
    }

    /** 拉取闪屏广告 */
    private fun loadSplashAd() {
        tLoadStartMs = SystemClock.elapsedRealtime()
        // The ad native instance is created with this activity as its context.
        val adNative = TTAdSdk.getAdManager().createAdNative(this)

        val adSlot = buildSplashAdSlot()
        // Any failure, or a null ad from load or render, ends in startMain. Only a rendered,
        // non-null ad reaches showSplashAd.
        adNative.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
            override fun onSplashLoadFail(csjAdError: CSJAdError?) {
                val code = csjAdError?.code
                val message = csjAdError?.msg
                Log.w(TAG, "Splash ad load fail: code=$code, msg=$message")
                val tFail = SystemClock.elapsedRealtime()
                Log.w(TAG, "splash_timing load_fail total=${tFail - tOnCreateMs}ms, since_load=${tFail - tLoadStartMs}ms")
                startMain()
            }

            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                tRenderSuccessMs = SystemClock.elapsedRealtime()
                val splashAd = ad
                if (splashAd == null) {
                    startMain()
                    return
                }
                val container = findViewById<FrameLayout>(R.id.splash_ad_container)
                showSplashAd(splashAd, container)
            }

            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                tLoadSuccessMs = SystemClock.elapsedRealtime()
                if (ad == null) startMain()
                // 成功时不移除超时，由 onSplashAdShow 移除
            }

            override fun onSplashRenderFail(ad: CSJSplashAd?, csjAdError: CSJAdError?) {
                val code = csjAdError?.code
                val message = csjAdError?.msg
                Log.w(TAG, "Splash ad render fail: code=$code, msg=$message")
                val tFail = SystemClock.elapsedRealtime()
                Log.w(TAG, "splash_timing render_fail total=${tFail - tOnCreateMs}ms, since_load=${tFail - tLoadStartMs}ms")
                startMain()
            }
        }, splashTimeout)

        // The SDK gets 3500 ms as its own limit, and the activity's timeout fires 500 ms later,
        // 4000 ms after load start. Removing first keeps a single pending timeout.
        handler.removeCallbacks(splashTimeoutRunnable)
        handler.postDelayed(splashTimeoutRunnable, splashTimeout + 500L)
    }

    private fun buildSplashAdSlot(): AdSlot {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        // The ad image spans the full width and 75% of the height: a 1080x2400 screen asks for
        // 1080x1800.
        val height = (metrics.heightPixels.toFloat() * 0.75f).toInt()

        return AdSlot.Builder()
            .setCodeId(codeIdSplash)
            .setSupportDeepLink(true)
            .setImageAcceptedSize(width, height)
            .build()
    }

    private fun showSplashAd(ad: CSJSplashAd?, container: FrameLayout?) {
        val tutamAd: CSJSplashAd = ad ?: run {
            startMain()
            return
        }

        // Hides the SDK's own skip button, leaving the activity's countdown button. runCatching
        // stops a failure here from blocking display.
        runCatching {
            tutamAd.hideSkipButton()
        }

        val brandPlaceholder = findViewById<View>(R.id.splash_brand_placeholder)
        brandPlaceholder?.visibility = View.GONE

        tutamAd.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            // Showing cancels the timeout so a displayed ad is not cut off, but the countdown
            // keeps running and still opens main at zero. hasAdShown enables the onRestart
            // fallback.
            override fun onSplashAdShow(csjAd: CSJSplashAd?) {
                tAdShowMs = SystemClock.elapsedRealtime()
                hasAdShown = true
                handler.removeCallbacks(splashTimeoutRunnable)
                runCatching {
                    val mediationManager = tutamAd.mediationManager
                    mediationManager?.showEcpm
                }.onFailure { Log.w(TAG, "Read splash ecpm info failed", it) }
            }

            // Any close type moves on to main.
            override fun onSplashAdClose(csjAd: CSJSplashAd?, closeType: Int) {
                SystemClock.elapsedRealtime()
                startMain()
            }

            override fun onSplashAdClick(csjAd: CSJSplashAd?) {
            }
        })

        // Without the container the ad cannot be placed, so the flow moves on to main.
        val target = container ?: run {
            startMain()
            return
        }

        // 清空容器后再展示广告
        target.removeAllViews()

        // The container is cleared just before this so earlier views do not stack under the ad.
        tutamAd.showSplashView(target)
    }

    private fun startMain() {
        if (finished) return
        finished = true

        handler.removeCallbacks(skipCountdownRunnable)
        handler.removeCallbacks(splashTimeoutRunnable)
        // Clearing all messages also drops pending readiness polls, which have no named runnable
        // to remove.
        handler.removeCallbacksAndMessages(null)

        // 清理容器里的广告 view
        runCatching {
            findViewById<FrameLayout>(R.id.splash_ad_container)?.removeAllViews()
        }

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing means Back from MainActivity does not return here.
        finish()
    }

    /** 已结束或正在结束时清理广告容器 */
    override fun onStop() {
        super.onStop()
        // Cleans only when leaving for good, so ad views survive an ordinary trip to the
        // background.
        if (finished || isFinishing) {
            runCatching {
                findViewById<FrameLayout>(R.id.splash_ad_container)?.removeAllViews()
            }
        }
    }

    override fun onDestroy() {
        // Pending countdown, timeout and retry posts must not outlive the activity.
        finished = true
        // Setting finished first makes any callback still in flight a no-op.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** 从后台恢复: 若此时已见过闪屏广告（hasAdShown），直接 fallback 进主页 */
    override fun onRestart() {
        super.onRestart()
        // If an ad was already shown and the user comes back, startMain moves on instead of
        // leaving a stale splash.
        if (!finished && hasAdShown) {
            Log.w(TAG, "Splash resumed from background after ad shown, fallback to MainActivity")
            startMain()
        }
    }

    /** 捕获邀请链接中的 ?code=xxxx，写入 InviteCodeCache */
    private fun captureInviteFromDeepLinkIfAny() {
        runCatching {
            // runCatching is inline, so this return exits the whole method when there is no link
            // data.
            val uri = intent?.data ?: return
            val host = uri.host?.lowercase()
            val scheme = uri.scheme?.lowercase()
            // Only https links to the two accepted hosts count. Both values are lowercased, so
            // case does not matter.
            if (scheme != "https") return
            if (host != "invite.example" && host != "www.invite.example") return
            val code = runCatching { uri.getQueryParameter("code") }.getOrNull()
            // A missing, blank or unreadable code parameter leaves the cache untouched.
            if (!code.isNullOrBlank()) {
                InviteCodeCache.save(this, code)
            }
        }.onFailure { Log.w(TAG, "captureInviteFromDeepLink failed", it) }
    }
}
