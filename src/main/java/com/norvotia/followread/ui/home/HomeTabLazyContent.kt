/*
 * Builds the home tab's lazy list by adding keyed items to a LazyListScope in a fixed order: hero
 * banner, an optional bind-phone prompt, hero card and check-in card. After those comes either a
 * loading placeholder, or learning stats, a recent-records header and one row per recent item.
 * Branching reads the held state values at the moment invoke runs, so the list's shape follows
 * those values at that call.
 */
package com.norvotia.followread.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norvotia.followread.data.StudyStatsStore

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance be passed wherever a
 * LazyListScope.() -> Unit content lambda is expected.
 */
internal class HomeTabLazyContent(
    private val canRenderBindPhonePrompt: Boolean,
    private val cs: ColorScheme,
    private val bindPhonePromptState: MutableState<HomeBindPhonePrompt>,
    private val onBindPhoneClick: () -> Unit,
    private val isMember: Boolean?,
    private val onUploadClick: () -> Unit,
    private val onAllRecordsClick: () -> Unit,
    private val uiStateState: State<HomeUiState>,
    private val context: Context,
    private val onMaterialClick: (String, Int) -> Unit,
    private val onCheckinHistoryClick: () -> Unit,
    private val todayStatsState: State<StudyStatsStore.LocalDailyStats>,
    private val viewModel: HomeViewModel,
    private val continuousDaysState: State<Int>
): Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "hero_banner") {
            HomeTabHeroBanner(cs)
        }
        // The prompt is added only when rendering is allowed and the prompt state is anything
        // other than None.
        if (this.canRenderBindPhonePrompt && bindPhonePromptState.value != HomeBindPhonePrompt.None) {
            lazyColumn.item(key = "bind_phone_prompt") {
                HomeTabBindPhonePrompt(onBindPhoneClick, bindPhonePromptState)
            }
        }
        lazyColumn.item(key = "hero_card") {
            HomeTabHeroCard(isMember, onUploadClick, onAllRecordsClick, uiStateState, context, onMaterialClick)
        }
        lazyColumn.item(key = "checkin_card") {
            HomeTabCheckinCard(onCheckinHistoryClick, uiStateState, todayStatsState, viewModel)
        }

        // While loading, only a placeholder replaces the stats and recent records
        if (uiStateState.value.isLoading) {
            lazyColumn.item(key = "recent_loading") {
                HomeTabRecentLoading()
            }
        } else {
            lazyColumn.item(key = "learning_stats") {
                HomeTabLearningStats(todayStatsState, continuousDaysState)
            }
            lazyColumn.item(key = "recent_header") {
                HomeTabRecentHeader(onAllRecordsClick, viewModel, uiStateState)
            }
            val items = uiStateState.value.items
            // No key is passed here, so these rows are identified by their position, unlike the
            // string-keyed items above.
            lazyColumn.items(items) { item ->
                HomeTabRecentItem(item, context, onMaterialClick, viewModel, uiStateState)
            }
        }
    }
}
