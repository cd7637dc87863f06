/*
 * Wraps the reload function as a no-argument callback. It captures the scope, the repository and
 * the three MutableState holders, so UI code can re-run the load just by invoking it.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.ImportQuotaDetail
import com.norvotia.followread.data.AuthRepository
import kotlinx.coroutines.CoroutineScope

internal class ReloadImportQuotaDetail(
    private val scope: CoroutineScope,
    private val authRepo: AuthRepository,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val detail: MutableState<ImportQuotaDetail?>,
) : () -> Unit {
    /**
     * Forwards every captured value unchanged. The state updates are left to reload.
     */
    override fun invoke() {
        reload(scope, authRepo, loading, error, detail)
    }
}
