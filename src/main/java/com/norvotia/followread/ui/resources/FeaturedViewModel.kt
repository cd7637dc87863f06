/*
 * Drives the featured home screen and a single-item detail screen from FeaturedRepository,
 * publishing each as a read-only StateFlow of Loading, Content or Error. onEntered shows cached
 * home data first, then refreshes from the network once the one-hour TTL has passed or nothing has
 * been shown yet; refresh forces a reload. loadDetail likewise shows cache and then network data,
 * and tags each request with detailLoadingId so results from an older id are dropped. groupByType
 * is a pure helper that buckets summaries by content type.
 */
package com.norvotia.followread.ui.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvotia.followread.api.models.FeaturedContentDetailDto
import com.norvotia.followread.api.models.FeaturedContentSummaryDto
import com.norvotia.followread.api.models.FeaturedHomeDto
import com.norvotia.followread.data.FeaturedRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 精选界面 ViewModel。
 *  - homeState: 精选首页主状态（缓存优先 + 按需刷新）
 *  - detailState: 单条 content 详情的独立状态（按 id 加载）
 *  - groupByType: 把内容按 contentType 分组（可按年龄区间过滤）
 */
class FeaturedViewModel(private val repo: FeaturedRepository) : ViewModel() {

    /** 首页刷新间隔（1 小时）。 */
    private val HOME_TTL_MILLIS = 60 * 60 * 1000L;

    /**
     * fromCache tells the UI whether the shown home data came from the repository cache or a fresh
     * refresh.
     */
    sealed interface HomeState {
        object Loading : HomeState
        data class Content(val home: FeaturedHomeDto, val fromCache: Boolean) : HomeState
        data class Error(val message: String) : HomeState
    }

    private val _homeState = MutableStateFlow<HomeState>(HomeState.Loading);
    val homeState: StateFlow<HomeState> = _homeState.asStateFlow();

    /** 上次成功刷新首页的时间。 */
    @Volatile private var lastHomeRefreshAt: Long = 0L;

    /** 是否已显示过首页内容（缓存或网络）。 */
    @Volatile private var hasShownAnyHome: Boolean = false;

    /** 先读缓存，再按 TTL 决定是否刷新。 */
    fun onEntered() {
        viewModelScope.launch {
            // The cache is consulted only until some home content has been shown once.
            if (!hasShownAnyHome) {
                repo.getCachedHome()?.let { cached ->
                    _homeState.value = HomeState.Content(cached.dto, fromCache = true);
                    hasShownAnyHome = true;
                }
            }
            val now = System.currentTimeMillis();
            // lastHomeRefreshAt starts at 0, so the first call always refreshes; later calls
            // refresh only after 3,600,000 ms have passed since the last success.
            if (now - lastHomeRefreshAt >= HOME_TTL_MILLIS || !hasShownAnyHome) {
                doRefresh(false);
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { doRefresh(true) }
    }

    /** 已有内容时，非强制刷新的失败不覆盖当前内容。 */
    private suspend fun doRefresh(force: Boolean) {
        val current = _homeState.value;
        // Existing content stays visible while a refresh runs, instead of flashing back to
        // Loading.
        if (current !is HomeState.Content) _homeState.value = HomeState.Loading;
        repo.refreshHome().onSuccess {
            lastHomeRefreshAt = System.currentTimeMillis();
            _homeState.value = HomeState.Content(it, fromCache = false);
            hasShownAnyHome = true;
        }.onFailure { e ->
            if (current is HomeState.Content && !force) return;
            _homeState.value = HomeState.Error(e.message ?: "加载精选失败");
        };
    }

    /** 把精选内容按 contentType 分组（保留原有顺序）；给出年龄区间时只保留区间有交集的内容。 */
    fun groupByType(
        contents: List<FeaturedContentSummaryDto>,
        ageMinInclusive: Int?,
        ageMaxInclusive: Int?
    ): LinkedHashMap<String, MutableList<FeaturedContentSummaryDto>> {
        val map = LinkedHashMap<String, MutableList<FeaturedContentSummaryDto>>();
        for (c in contents) {
            // Filtering applies only when both bounds are given; missing item ages default to 0
            // and 99. Example: an item for ages 3–6 against the range 7–10 has max 6 < 7, so it is
            // skipped.
            if (ageMinInclusive != null && ageMaxInclusive != null) {
                val min = c.ageMin ?: 0;
                val max = c.ageMax ?: 99;
                if (min > ageMaxInclusive || max < ageMinInclusive) continue;
            }
            // Blank types are collected under "other", and LinkedHashMap keeps groups in
            // first-seen order.
            map.getOrPut(c.contentType.ifBlank { "other" }) { mutableListOf() }.add(c);
        }
        return map;
    }

    // ─── Detail 页状态 ────────────────────────────────────────────────

    sealed interface DetailState {
        object Loading : DetailState
        data class Content(val detail: FeaturedContentDetailDto, val fromCache: Boolean) : DetailState
        data class Error(val message: String) : DetailState
    }

    private val _detailState = MutableStateFlow<DetailState>(DetailState.Loading);
    val detailState: StateFlow<DetailState> = _detailState.asStateFlow();

    /** 当前正在加载的 detail id。 */
    @Volatile private var detailLoadingId: Long = -1L;

    /** 先用缓存显示，再拉最新。 */
    fun loadDetail(id: Long) {
        // Set before launching, so any coroutine still running for an earlier id fails the id
        // checks below.
        detailLoadingId = id;
        _detailState.value = DetailState.Loading;
        viewModelScope.launch {
            // 1. 缓存
            repo.getCachedDetail(id)?.let { cached ->
                if (detailLoadingId == id) {
                    _detailState.value = DetailState.Content(cached.dto, fromCache = true);
                }
            }
            // 2. 网络刷新
            repo.refreshDetail(id).onSuccess {
                if (detailLoadingId == id) {
                    _detailState.value = DetailState.Content(it, fromCache = false);
                }
            }.onFailure { e ->
                if (detailLoadingId != id) return@onFailure;
                val cur = _detailState.value;
                // If cached content is already shown for this id, a network failure leaves it in
                // place.
                if (cur !is DetailState.Content) {
                    _detailState.value = DetailState.Error(e.message ?: "加载失败");
                }
            };
        }
    }
}
