@file:JvmName("ApiErrorMessageExt")

package com.norvotia.followread.api

import retrofit2.Response

/** Extension form of [buildApiErrorMessage], as most repositories call it. */
fun Response<*>.buildApiErrorMessage(fallback: String): String = buildApiErrorMessage(this, fallback)
