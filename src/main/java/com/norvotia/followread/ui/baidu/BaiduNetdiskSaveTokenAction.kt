/*
 * Saves the token through the repository and tells the view model only after that suspending call
 * returns, so a failing save never reports success.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.data.BaiduPanRepository

import kotlinx.coroutines.CoroutineScope

internal class BaiduNetdiskSaveTokenAction(
    private val repo: BaiduPanRepository,
    private val token: String,
    private val vm: BaiduNetdiskViewModel,
) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) { repo.saveToken(token); vm.onTokenSaved() }
}
