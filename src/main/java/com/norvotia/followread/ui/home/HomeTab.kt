/*
 * Collects the home tab's state and hands it to a LazyColumn whose rows are built by
 * HomeTabLazyContent. Screen state comes from the view model, daily study figures from a
 * StudyStatsStore made over the application context, and the phone prompt is filled by an effect
 * that asks the repository for a pending invite bonus. The states are passed on as State objects
 * rather than values, so each row reads them inside itself.
 */
package com.norvotia.followread.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.theme.AppVisualTokens
import java.time.LocalDate

/**
 * 首页 Tab：顶部横幅、绑定手机提示、导入卡、打卡卡、学习统计与最近学习列表（行顺序见 [HomeTabLazyContent]）。
 *
 * [onUploadClick] opens MainTabScreen's upload sheet; [onMaterialClick] gets the material's public id
 * and its durationSec (the second segment of the follow-read route).
 */
@Composable
fun HomeTab(
    viewModel: HomeViewModel,
    studyRepo: StudyRepository,
    user: User?,
    onUploadClick: () -> Unit,
    onAllRecordsClick: () -> Unit,
    onMaterialClick: (String, Int) -> Unit,
    onCheckinHistoryClick: () -> Unit,
    onBindPhoneClick: () -> Unit,
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val uiStateState = viewModel.uiState.collectAsState()
    // remember keyed on context keeps one store per context instead of building a new one on every
    // recomposition.
    val studyStatsStore = remember(context) { StudyStatsStore(context.applicationContext) }
    val todayStatsState = studyStatsStore.todayStats
        .collectAsState(initial = StudyStatsStore.LocalDailyStats(LocalDate.now().toString()))
    // The flow is remembered so collectAsState keeps collecting the same instance; a new flow on
    // each recomposition would restart the collection every time.
    val continuousDaysFlow = remember(studyStatsStore) { studyStatsStore.continuousDays() }
    val continuousDaysState = continuousDaysFlow.collectAsState(initial = 0)

    // The prompt only concerns a loaded user without a bound phone; an invite bonus still waiting
    // for the phone binding is shown with its points, otherwise the import-trial hint.
    val canRenderBindPhonePrompt = user != null && user.phone.isNullOrBlank()
    // Starts as None, so no prompt shows until the effect below has decided.
    val bindPhonePromptState = remember { mutableStateOf<HomeBindPhonePrompt>(HomeBindPhonePrompt.None) }
    // Keyed on id and phone, the effect reruns when another user is loaded or the phone changes,
    // which also brings back a prompt the user closed.
    LaunchedEffect(user?.id, user?.phone) {
        bindPhonePromptState.value = if (user == null || !user.phone.isNullOrBlank()) {
            HomeBindPhonePrompt.None
        } else {
            // A failed request and a bonus that is not pending both fall back to ImportTrialOnly.
            studyRepo.getMyInvitePendingBonus().getOrNull()
                ?.takeIf { it.pending }
                ?.let { HomeBindPhonePrompt.InvitePending(it.points) }
                ?: HomeBindPhonePrompt.ImportTrialOnly
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppVisualTokens.pageBackground),
        content = HomeTabLazyContent(
            canRenderBindPhonePrompt = canRenderBindPhonePrompt,
            cs = cs,
            bindPhonePromptState = bindPhonePromptState,
            onBindPhoneClick = onBindPhoneClick,
            isMember = user?.isMember,
            onUploadClick = onUploadClick,
            onAllRecordsClick = onAllRecordsClick,
            uiStateState = uiStateState,
            context = context,
            onMaterialClick = onMaterialClick,
            onCheckinHistoryClick = onCheckinHistoryClick,
            todayStatsState = todayStatsState,
            viewModel = viewModel,
            continuousDaysState = continuousDaysState,
        ),
    )
}
