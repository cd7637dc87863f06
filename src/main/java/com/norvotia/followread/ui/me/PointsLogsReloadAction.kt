/*
 * A callback that launches a coroutine in the given scope and runs reload with the repository and
 * the loading, error, balance and logs states. invoke returns at once. Each call starts its own
 * coroutine.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsExchangeLogDto
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PointsLogsReloadAction(
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val balance: MutableState<PointsBalanceDto?>,
    private val logs: MutableState<List<PointsExchangeLogDto>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The MutableState holders themselves are passed, not their values, so reload can set
            // them directly.
            reload(studyRepo, loading, error, balance, logs)
        }
    }
}
