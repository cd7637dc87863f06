/*
 * Callback that starts the OAuth activity through a Compose-managed result launcher. The result
 * goes to whatever callback registered that launcher.
 */
package com.norvotia.followread.ui.baidu

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class LaunchOAuthAction(
    private val oauthLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // A fresh intent is built from the stored context on every call.
        oauthLauncher.launch(BaiduOAuthActivity.createIntent(context))
    }
}
