// STAND-IN for the ByteDance/Pangle (CSJ) ad SDK, which no registry serves. It is not the SDK:
// it holds only the members that SplashActivity and FollowReadApp call, and "serves" one plain
// placeholder splash ad (a solid coloured view with the word "广告") so that the splash screen's
// load, show, countdown and skip paths run. No network, no tracking.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class TTAdConfig private constructor(val appId: String, val personalAdsEnabled: Boolean) {
    class Builder {
        private var appId = ""
        private var personal = true
        fun appId(id: String) = apply { appId = id }
        fun personalAdsEnabled(enabled: Boolean) = apply { personal = enabled }
        fun build() = TTAdConfig(appId, personal)
    }
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @Volatile private var config: TTAdConfig? = null
    @Volatile private var started = false

    @JvmStatic fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    @JvmStatic fun start(callback: Callback) {
        val main = Handler(Looper.getMainLooper())
        if (config == null) {
            main.post { callback.fail(4000, "init not called") }
            return
        }
        started = true
        main.post { callback.success() }
    }

    @JvmStatic fun isSdkReady(): Boolean = started

    @JvmStatic fun getAdManager(): TTAdManager = TTAdManager
}

object TTAdManager {
    fun createAdNative(context: Context): TTAdNative = TTAdNative(context)
}

class AdSlot private constructor(val codeId: String, val width: Int, val height: Int) {
    class Builder {
        private var codeId = ""
        private var width = 0
        private var height = 0
        fun setCodeId(id: String) = apply { codeId = id }
        fun setSupportDeepLink(support: Boolean) = this
        fun setImageAcceptedSize(width: Int, height: Int) = apply { this.width = width; this.height = height }
        fun build() = AdSlot(codeId, width, height)
    }
}

class CSJAdError(val code: Int, val msg: String?)

class TTAdNative internal constructor(private val context: Context) {
    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
        fun onSplashLoadFail(csjAdError: CSJAdError?)
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
        fun onSplashRenderFail(ad: CSJSplashAd?, csjAdError: CSJAdError?)
    }

    /** Answers on the main thread: a placeholder ad when the SDK was started, else a load failure. */
    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeoutMs: Int) {
        Handler(Looper.getMainLooper()).post {
            if (!TTAdSdk.isSdkReady()) {
                listener.onSplashLoadFail(CSJAdError(4001, "sdk not started"))
                return@post
            }
            val ad = CSJSplashAd(context, slot)
            listener.onSplashLoadSuccess(ad)
            listener.onSplashRenderSuccess(ad)
        }
    }
}

class MediationSplashManager internal constructor(val showEcpm: String?)

class CSJSplashAd internal constructor(private val context: Context, val slot: AdSlot) {
    interface SplashAdListener {
        fun onSplashAdShow(csjAd: CSJSplashAd?)
        fun onSplashAdClick(csjAd: CSJSplashAd?)
        fun onSplashAdClose(csjAd: CSJSplashAd?, closeType: Int)
    }

    private var listener: SplashAdListener? = null
    var skipButtonHidden = false
        private set

    val mediationManager: MediationSplashManager? = MediationSplashManager(null)

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun hideSkipButton() {
        skipButtonHidden = true
    }

    /** Adds the placeholder ad view to [container] and reports it shown; a tap reports a click. */
    fun showSplashView(container: ViewGroup) {
        val view = TextView(context).apply {
            text = "广告"
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0xE0, 0x6C, 0x2F))
            setOnClickListener { listener?.onSplashAdClick(this@CSJSplashAd) }
        }
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listener?.onSplashAdShow(this)
    }
}
