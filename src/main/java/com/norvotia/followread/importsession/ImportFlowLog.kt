/*
 * Sends import-flow debug and warning messages to Logcat under one fixed tag, and attaches a
 * throwable to a warning only when one is given.
 */
package com.norvotia.followread.importsession

import android.util.Log

/** Logcat 过滤：`ImportFlow` */
object ImportFlowLog {
    const val TAG = "ImportFlow"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.w(TAG, message, throwable)
        } else {
            Log.w(TAG, message)
        }
    }
}
