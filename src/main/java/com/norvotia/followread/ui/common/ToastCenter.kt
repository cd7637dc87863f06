/*
 * Shows a toast centred on screen; the extension form only forwards to the plain function.
 */
package com.norvotia.followread.ui.common

import android.content.Context
import android.view.Gravity
import android.widget.Toast

/**
 * 屏幕居中的 Toast。须在主线程调用。
 */
fun toastCenter(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, text, duration).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

/**
 * Both forms compile to the same JVM signature, with the receiver as first parameter, so this name
 * avoids the clash.
 */
@JvmName("toastCenterFrom")
fun Context.toastCenter(text: String, duration: Int = Toast.LENGTH_SHORT) {
    toastCenter(this, text, duration)
}
