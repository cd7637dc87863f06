package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class SmsCodeFilter(
    private val smsCode: MutableState<String>,
) : (String) -> Unit {
    // Keeps only digits, at most 8 of them.
    override fun invoke(it: String) {
        // Filter runs before take: pasting "12-34-56-78-90" keeps "12345678".
        smsCode.value = it.filter { ch -> ch.isDigit() }.take(8)
    }
}
