/*
 * Wires a no-argument callback to reload: invoking it launches reload in the given scope with the
 * repository and the shared loading, error, balance and rules states.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 积分中心 Screen：重新加载回调，触发 reload 拉余额 / 规则。 */
internal class ReloadPointsAction(
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val balance: MutableState<PointsBalanceDto?>,
    private val rules: MutableState<List<PointsExchangeRuleDto>>,
) : () -> Unit {
    override fun invoke() {
        // Nothing here cancels or skips an earlier launch, so rapid repeated calls start
        // overlapping reloads.
        scope.launch { reload(studyRepo, loading, error, balance, rules) }
    }
}
