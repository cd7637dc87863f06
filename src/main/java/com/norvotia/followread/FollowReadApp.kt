package com.norvotia.followread

import android.app.Application
import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.norvotia.carrierauth.stub.CarrierSignIn
import com.norvotia.followread.data.AdPrivacySettingsStore
import com.norvotia.followread.data.ConsentStore
import com.norvotia.followread.di.NetworkModule
import io.sentry.Sentry

class FollowReadApp : Application() {

    override fun onCreate() {
        super.onCreate()
        NetworkModule.init(this)
        // SDKs may start only after privacy consent; on later launches consent is already stored.
        if (ConsentStore.hasAgreedCurrentVersionsBlocking(this)) {
            initAfterConsent(this)
        }
    }

    companion object {
        private const val TAG = "FollowReadApp"

        /** Set once the ad SDK reports that it started; SplashActivity polls it before loading the splash ad. */
        @Volatile
        var sdkInitReady: Boolean = false
            private set

        /** Starts every SDK that may run only after the user agreed to the privacy policy. */
        fun initAfterConsent(context: Context) {
            val app = context.applicationContext
            runCatching {
                // Global hub mode, as on Android: the bound user is the same on every thread.
                Sentry.init({ options -> options.dsn = BuildConfig.SENTRY_DSN }, true)
            }.onFailure { Log.w(TAG, "Sentry init failed", it) }

            val config = TTAdConfig.Builder()
                .appId(BuildConfig.AD_APP_ID)
                .personalAdsEnabled(AdPrivacySettingsStore.readEnabledBlocking(app))
                .build()
            TTAdSdk.init(app, config)
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    sdkInitReady = true
                }

                override fun fail(code: Int, msg: String?) {
                    Log.w(TAG, "ad sdk start failed: code=$code, msg=$msg")
                }
            })
        }

        /** Whether the carrier one-click login can run here, as the carrier sign-in service tells. */
        fun isOneClickLoginEnvSupported(): Boolean = CarrierSignIn.isEnvSupported()
    }
}
