/*
 * Renders a profile page in Jetpack Compose: a header with a message button carrying an unread
 * badge and a settings button, above a pull-to-refresh body drawn by MeTabContent. MeTab owns the
 * points state, a refreshing flag and the scroll state. It loads the points balance and the unread
 * message count whenever the login state or the user's phone changes, and it asks the caller to
 * reload the user when one is missing. Pull-to-refresh goes through triggerRefresh, which writes
 * into the same points MutableState that the content reads, so the effect and a refresh both
 * replace one shared value. The user, its loading flag and its error arrive from the caller; this
 * file only renders them and reports taps through the caller's lambdas. The file also defines the
 * profile card, the entry-row cards and the helpers that pick the membership banner title.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.collectAsState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.ui.components.PrimaryHeaderPage
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.outlined.Loyalty
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import com.norvotia.followread.R
import com.norvotia.followread.ui.common.UserAvatarImage
import com.norvotia.followread.ui.formatImportRemainingSecondsDisplay
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.text.style.TextAlign

// Fetches the points balance on the IO dispatcher; a failed request counts as a zero balance.
private suspend fun loadMeTabRemoteData(
    studyRepo: StudyRepository,
    isLoggedIn: Boolean
): MePointsState = withContext(Dispatchers.IO) {
    // A logged-out call returns the default state at once, without any repository request.
    if (!isLoggedIn) return@withContext MePointsState()
    // getOrNull turns a failed Result into null, and a missing body becomes null too. Both fall to
    // 0, so the card cannot tell a failed request from a real zero balance.
    val balance = studyRepo.getPointsBalance().getOrNull()?.balance ?: 0
    // Builds a fresh state from the balance. It replaces, rather than updates, the copy with
    // loading = true that MeTab sets before calling.
    MePointsState(balance, false)
}

/**
 * Normalizes the server's duration type before matching: it trims, lowercases and turns hyphens
 * into underscores. For example " Half-Year " becomes "half_year" and matches the half-year label,
 * and "Six-Months" becomes "six_months" and matches the same label. Null, blank or unlisted values
 * return null, which tells memberBannerTitle to fall back to the plan name.
 */
private fun membershipDurationTypeLabel(type: String?): String? {
    if (type.isNullOrBlank()) return null
    return when (type.trim().lowercase().replace('-', '_')) {
        "year", "yearly", "annual" -> "年卡"
        "halfyear", "half_year", "six_months" -> "半年卡"
        "season", "quarter" -> "季卡"
        "month", "monthly", "m" -> "月卡"
        "week", "weekly", "w" -> "周卡"
        else -> null
    }
}

/**
 * A blank name counts as generic. Otherwise the trimmed name is compared with four fixed values.
 * The two ASCII ones ignore case, so "VIP" and "Member" count as generic, while "Gold" does not.
 */
private fun isGenericMembershipPlanName(name: String): Boolean {
    val n = name.trim()
    if (n.isEmpty()) return true
    return n == "会员" ||
        n.equals("会员用户", ignoreCase = true) ||
        n.equals("vip", ignoreCase = true) ||
        n.equals("member", ignoreCase = true)
}

/**
 * Picks the banner title in three steps: a known duration type gives its label plus the member
 * suffix, then a non-generic plan name, then a fixed fallback. For example, with type "monthly"
 * the month label is used whatever the plan name is. With a null type and plan name " Gold ", the
 * result is "Gold". With a null type and plan name "vip", the fallback title is used.
 */
private fun User.memberBannerTitle(): String {
    membershipDurationTypeLabel(membershipDurationType)?.let { return it + "会员" }
    val planName = membershipPlanName?.trim()
    if (!planName.isNullOrBlank() && !isGenericMembershipPlanName(planName)) return planName
    return "会员用户"
}

/**
 * Top-level page. It keeps page-local state in remember blocks and hands the MutableState objects,
 * not their values, to triggerRefresh and MeTabContent, so that writes from either side show up in
 * the same recomposition. Every navigation goes out through the lambda parameters.
 * onBindPhoneClick is accepted but not passed on anywhere in this function.
 */
@Composable
fun MeTab(
    studyRepo: StudyRepository,
    isLoggedIn: Boolean,
    user: User?,
    userLoadError: String? = null,
    isUserLoading: Boolean = false,
    onLoginClick: () -> Unit,
    onProfileClick: () -> Unit = {},
    onSettingsClick: () -> Unit,
    onMembershipClick: () -> Unit = {},
    showMembershipEntry: Boolean = true,
    onInviteFriendsClick: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onBindPhoneClick: () -> Unit = {},
    onPointsExchangeClick: () -> Unit = {},
    onPointsLogsClick: () -> Unit = {},
    onMyOrdersClick: () -> Unit = {},
    onImportQuotaDetailClick: () -> Unit = {},
    onRetryLoadUser: () -> Unit = {},
    onSysMessagesClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // Built from the application context, so the remembered repository keeps no reference to the
    // Activity. It is created once per composition of MeTab and shared with the content for avatar
    // lookups.
    val avatarRepository = remember { AvatarCacheRepository(context.applicationContext) }
    // The single points state for the page. The login effect, triggerRefresh and the points card
    // all go through this one object.
    val points = remember { mutableStateOf(MePointsState()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // True once the content has scrolled away from the top. derivedStateOf makes readers recompose
    // only when this Boolean flips, not on every scroll offset change. The value is passed to the
    // refresh container as canChildScrollUp.
    val canScrollUp by remember {
        derivedStateOf { scrollState.value > 0 }
    }
    // Coroutines launched by a refresh use this scope, so they are cancelled when MeTab leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Keyed on the login flag and the phone only. Logging in or out, or switching to a user with a
    // different phone, restarts the load and cancels any load still running. Changes to other user
    // fields, such as the nickname, do not trigger a reload.
    LaunchedEffect(isLoggedIn, user?.phone) {
        if (!isLoggedIn) {
            // Resetting on logout keeps a previous account's balance from staying on screen.
            points.value = MePointsState()
            return@LaunchedEffect
        }
        // Marks the state as loading while keeping the old balance, so the card keeps showing a
        // number during the reload.
        points.value = points.value.copy(loading = true)
        points.value = loadMeTabRemoteData(studyRepo, isLoggedIn)
        // Runs only after the points load returns, because the steps are sequential in one
        // coroutine. If the effect is cancelled first, for example by a phone change, this refresh
        // is skipped for that run. The header badge reads studyRepo.sysMsgUnreadCount.
        studyRepo.refreshSysMsgUnreadCount()
    }

    // Logged in but no user, no load running and no error: ask for the user again.
    LaunchedEffect(isLoggedIn, user, isUserLoading, userLoadError) {
        // Logged-out sessions never request a user.
        if (!isLoggedIn) return@LaunchedEffect
        // The effect runs again whenever any of its four keys changes. It calls back only in the
        // idle state: no user, no load in progress and no error. Once an error is set, no
        // automatic retry happens; the user has to tap the retry pill in the profile card.
        if (user == null && !isUserLoading && userLoadError == null) {
            onRetryLoadUser()
        }
    }

    // The header shows the title and two 40 dp circular tap targets. The body wraps MeTabContent
    // in the swipe-refresh container, whose onRefresh hands the shared states to triggerRefresh.
    PrimaryHeaderPage(
        title = "我的",
        headerActions = {
            val unread by studyRepo.sysMsgUnreadCount.collectAsState()
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onSysMessagesClick),
                contentAlignment = Alignment.Center,
            ) {
                // The badge appears only for a count above zero and shows the raw number, for
                // example "3"; the count is not capped.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(
                        imageVector = Icons.Outlined.Notifications,
                        contentDescription = "系统消息",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onSettingsClick),
                contentAlignment = Alignment.Center,
            ) {
                // Only the Box handles the tap; the icon inside it is purely visual.
                Icon(
                    imageVector = Icons.Outlined.Settings,
                    contentDescription = "设置",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        },
        content = {
            MeTabSwipeRefreshContainer(
                refreshing = isRefreshing.value,
                canChildScrollUp = canScrollUp,
                onRefresh = {
                    triggerRefresh(
                        scope = scope,
                        refreshing = isRefreshing,
                        isLoggedIn = isLoggedIn,
                        studyRepo = studyRepo,
                        onRetryLoadUser = onRetryLoadUser,
                        pointsState = points,
                    )
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Receives the shared points MutableState and the scroll state, so the balance it
                // shows and the scroll position it drives are the same objects that the effects,
                // the refresh and canScrollUp use.
                MeTabContent(
                    scrollState = scrollState,
                    isLoggedIn = isLoggedIn,
                    user = user,
                    userLoadError = userLoadError,
                    isUserLoading = isUserLoading,
                    avatarCache = avatarRepository,
                    onLoginClick = onLoginClick,
                    onProfileClick = onProfileClick,
                    onMembershipClick = onMembershipClick,
                    onRetryLoadUser = onRetryLoadUser,
                    onImportQuotaDetailClick = onImportQuotaDetailClick,
                    showMembershipEntry = showMembershipEntry,
                    onPointsExchangeClick = onPointsExchangeClick,
                    onPointsLogsClick = onPointsLogsClick,
                    onInviteFriendsClick = onInviteFriendsClick,
                    onMyOrdersClick = onMyOrdersClick,
                    pointsState = points,
                )
            }
        },
    )
}

// Reloads the points state unless a refresh is already running; a logged-in user is reloaded first.
internal fun triggerRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    isLoggedIn: Boolean,
    studyRepo: StudyRepository,
    onRetryLoadUser: () -> Unit,
    pointsState: MutableState<MePointsState>,
) {
    // Guard against overlapping refreshes. The flag is set synchronously, before the coroutine
    // starts, so a second swipe arriving before the first coroutine runs is still rejected.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            // Runs the caller's callback on the main dispatcher, whatever dispatcher the scope
            // uses. The callback returns Unit, so the points load below starts without waiting for
            // the user reload to finish.
            if (isLoggedIn) withContext(Dispatchers.Main) { onRetryLoadUser() }
            // For a logged-out session this returns the default state without a request, which
            // also clears any stale balance.
            val loaded = loadMeTabRemoteData(studyRepo, isLoggedIn)
            // Unlike the login effect, this path never sets loading = true; the refreshing flag
            // shown by the container is the only progress signal.
            pointsState.value = loaded
        } finally {
            // In finally, so a failed or cancelled load still clears the flag; otherwise the guard
            // above would block every later refresh.
            refreshing.value = false
        }
    }
}

/**
 * The whole card is one tap target. The handler is chosen at tap time: the orders screen when
 * logged in, the login otherwise. The label gains a login hint while logged out.
 */
@Composable
internal fun MeMyOrdersEntryRow(
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onMyOrdersClick: () -> Unit,
) {
    // clip comes before clickable, so the press ripple stays inside the rounded corners. The
    // Surface's own shape repeats the radius for its background, border and shadow.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(
                onClick = {
                    if (isLoggedIn) {
                        onMyOrdersClick()
                    } else {
                        onLoginClick()
                    }
                },
            ),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Assignment,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) takes the free width, which pushes the chevron to the far end.
            Text(
                text = if (isLoggedIn) "我的订单" else "我的订单（登录后）",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = AppVisualTokens.heading,
            )
            Text(
                text = "›",
                style = MaterialTheme.typography.titleMedium,
                color = AppVisualTokens.caption,
            )
        }
    }
}

// Card showing the points balance (or an exchange prompt when logged out).
// Tapping the card opens the exchange when logged in, otherwise the login.
@Composable
internal fun MePointsEntryRow(
    isLoggedIn: Boolean,
    points: Int,
    loading: Boolean,
    onLoginClick: () -> Unit,
    onExchangeClick: () -> Unit,
    onLogsClick: () -> Unit
) {
    // The card's handler is picked during composition from isLoggedIn, so the first login or
    // logout recomposes it with the other handler.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(onClick = if (isLoggedIn) onExchangeClick else onLoginClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
        shadowElevation = AppVisualTokens.cardShadowElevation
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.Loyalty,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption
            )
            Spacer(modifier = Modifier.width(10.dp))
            // While logged in, the balance is the value passed in. During a reload that is still
            // the old balance, because MeTab keeps it when it sets loading.
            Text(
                text = if (isLoggedIn) "积分余额：$points" else "积分兑换",
                modifier = Modifier.weight(1f),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This link has its own clickable, nested inside the card's clickable, so a tap on
                // it goes to onLogsClick rather than to the card's handler. It is enabled only
                // while loading is false.
                Text(
                    text = "明细",
                    modifier = Modifier.clickable(enabled = !loading, onClick = onLogsClick),
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Shows the loading label in place of the exchange prompt while a points load
                // started by the effect is running.
                Text(
                    text = if (loading) "加载中" else "去兑换 ›",
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Floating call-to-action button. Its height above the bottom comes from lift, applied as bottom
 * padding. zIndex(2f) draws it above siblings in the same parent.
 */
@Composable
private fun BuyMembershipCtaBar(
    /** 距底部的抬升高度 */
    lift: Dp = 140.dp,
    onClick: () -> Unit,
) {
    // Padding comes before shadow, so the 12 dp shadow follows the button's inset area. clip =
    // false lets the shadow draw outside that area.
    Box(
        Modifier
            .fillMaxWidth()
            .zIndex(2f)
            .padding(
                start = 16.dp,
                end = 16.dp,
                bottom = lift,
            )
            .shadow(12.dp, RoundedCornerShape(14.dp), clip = false),
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("立即开通会员", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Picks the avatar source in a fixed priority order: a placeholder icon when logged out, then a
 * cached file, then the remote URL, then the bundled default drawable. Only the logged-out
 * placeholder is sized to blockSize; the image branches fill whatever size the caller gives.
 */
@Composable
private fun MeAvatarBlock(
    isLoggedIn: Boolean,
    user: User?,
    avatarCache: AvatarCacheRepository
) {
    val url = user?.avatarUrl
    // The cache is looked up again only when the URL changes. A file cached later for the same URL
    // is not picked up until this block leaves and re-enters the composition. The lookup also
    // runs, unused, in the logged-out case.
    val cachedFile = remember(url) { avatarCache.getCachedFile(url) }
    val blockSize = 56.dp
    when {
        !isLoggedIn -> {
            Box(
                modifier = Modifier
                    .size(blockSize)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        cachedFile != null -> {
            UserAvatarImage(
                source = cachedFile,
                contentDescription = "用户头像",
                modifier = Modifier
                    .clip(CircleShape)
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Reached only when nothing is cached. A null or blank URL skips to the default drawable.
        !url.isNullOrBlank() -> {
            UserAvatarImage(
                source = url,
                contentDescription = "用户头像",
                modifier = Modifier
                    .clip(CircleShape)
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        else -> {
            Image(
                painter = painterResource(R.drawable.default_avatar),
                contentDescription = "用户头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Profile card with two stacked parts. The top row holds the avatar and the name with a subtitle.
 * Below it, a fixed 132 dp gradient banner shows the account state: logged out, user missing, load
 * error, member or non-member. Every tap is reported through the callbacks.
 */
@Composable
internal fun MeHeroProfileCard(
    isLoggedIn: Boolean,
    user: User?,
    userLoadError: String?,
    isUserLoading: Boolean,
    avatarCache: AvatarCacheRepository,
    onLoginClick: () -> Unit,
    onProfileClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onRetryLoadUser: () -> Unit,
    onImportQuotaDetailClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius)),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        border = BorderStroke(1.dp, AppVisualTokens.border),
    ) {
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the avatar and the name use the same rule: the login when logged out, the
                // profile otherwise.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = {
                            if (!isLoggedIn) onLoginClick() else onProfileClick()
                        }),
                    contentAlignment = Alignment.Center
                ) {
                    // Keyed on the URL, so the cache is queried only when the avatar URL changes.
                    val cached = remember(user?.avatarUrl) {
                        avatarCache.getCachedFile(user?.avatarUrl)
                    }
                    when {
                        // Same priority as MeAvatarBlock, except that each branch also checks
                        // isLoggedIn and the logged-out case shows the person icon.
                        isLoggedIn && cached != null -> {
                            UserAvatarImage(
                                source = cached,
                                contentDescription = "用户头像",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // With a null user, user?.avatarUrl is null, so this branch is skipped and
                        // a logged-in session whose user has not loaded yet gets the default
                        // drawable.
                        isLoggedIn && !user?.avatarUrl.isNullOrBlank() -> {
                            UserAvatarImage(
                                source = user?.avatarUrl,
                                contentDescription = "用户头像",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        isLoggedIn -> {
                            Image(
                                painter = painterResource(R.drawable.default_avatar),
                                contentDescription = "用户头像",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        else -> {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = when {
                            // The login prompt text also shows while a logged-in user is still
                            // null. A tap then goes to onProfileClick, because only isLoggedIn
                            // decides the handler.
                            !isLoggedIn || user == null -> "点击登录"
                            user.nickname.isBlank() -> "设置我的昵称"
                            else -> user.nickname
                        },
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = AppVisualTokens.heading,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(onClick = {
                            if (!isLoggedIn) onLoginClick() else onProfileClick()
                        }),
                    )
                    Spacer(Modifier.height(4.dp))
                    // isMember is compared with true, so a null flag, or a logged-in session with
                    // no user yet, shows the non-member subtitle.
                    if (!isLoggedIn) {
                        Text(
                            text = "登录后同步学习记录与会员权益",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppVisualTokens.body,
                        )
                    } else if (user?.isMember == true) {
                        Text(
                            text = "点昵称修改资料",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppVisualTokens.caption,
                        )
                    } else {
                        Text(
                            text = "普通用户 · 点昵称修改资料",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppVisualTokens.body,
                        )
                    }
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(132.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                AppVisualTokens.primaryGradientTop,
                                AppVisualTokens.primaryGradientMid,
                                AppVisualTokens.primaryGradientBottom,
                            ),
                        ),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color.White.copy(alpha = 0.22f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Order matters: isLoggedIn is checked first, then a null user. The member
                        // and non-member branches below can therefore use user without a null
                        // check.
                        when {
                            !isLoggedIn -> {
                                Text(
                                    text = "登录后查看会员权益",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = Color.White.copy(alpha = 0.9f)
                                )
                                Spacer(Modifier.height(6.dp))
                                // There is normally no user in this branch, so the quota falls
                                // back to 0 seconds.
                                Text(
                                    text = "可导入时长：" +
                                        formatImportRemainingSecondsDisplay(user?.totalImportSeconds ?: 0),
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontWeight = FontWeight.Medium,
                                    ),
                                    color = Color.White,
                                )
                            }
                            user == null -> {
                                // The error branch shows the message next to a retry pill. The
                                // branch without an error shows only a status line, because in
                                // that state MeTab's effect requests the user itself.
                                if (userLoadError != null) {
                                    Text(
                                        text = "账号信息加载失败",
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            fontWeight = FontWeight.Medium,
                                        ),
                                        color = Color.White,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // weight(1f) lets a long error message shrink and end in
                                        // an ellipsis while the retry pill keeps its full width.
                                        Text(
                                            text = userLoadError,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color.White.copy(alpha = 0.85f),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        // The 999 dp corner radius rounds the pill fully. Padding
                                        // comes after clickable, so the padded area is part of the
                                        // tap target. Taps are ignored while a load is already
                                        // running.
                                        Text(
                                            text = "点击重试",
                                            style = MaterialTheme.typography.bodySmall.copy(
                                                fontWeight = FontWeight.SemiBold,
                                            ),
                                            color = Color.White,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(999.dp))
                                                .background(Color.White.copy(alpha = 0.18f))
                                                .clickable(
                                                    enabled = !isUserLoading,
                                                    onClick = onRetryLoadUser,
                                                )
                                                .padding(horizontal = 10.dp, vertical = 4.dp),
                                        )
                                    }
                                } else {
                                    Text(
                                        text = if (isUserLoading) {
                                            "账号信息加载中…"
                                        } else {
                                            "账号信息准备中…"
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.White.copy(alpha = 0.92f),
                                    )
                                }
                            }
                            user.isMember == true -> {
                                Text(
                                    text = user.memberBannerTitle(),
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    color = Color.White,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(4.dp))
                                // A null or blank expiry shows the generic activated text.
                                // Otherwise only the first 10 characters are kept, so a value like
                                // YYYY-MM-DDThh:mm:ss is cut to YYYY-MM-DD.
                                Text(
                                    text = user.membershipValidUntil?.takeIf { it.isNotBlank() }
                                        ?.let { val s = it.take(10); "有效期至 $s" }
                                        ?: "会员已开通",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.92f),
                                )
                                // Null quota fields count as 0. The total is read from
                                // totalImportSeconds rather than summed from the parts, so the
                                // figures shown are whatever the server sent.
                                val total = user.totalImportSeconds ?: 0
                                val base = user.baseImportSeconds ?: 0
                                val addon = user.addonImportSeconds ?: 0
                                val bonus = user.creditImportSeconds ?: 0
                                Spacer(Modifier.height(6.dp))
                                // The total and the base part always appear; the add-on and bonus
                                // parts are appended only when above zero. For example, with addon
                                // 0 and bonus 600, the text reads the total, then the base part,
                                // then a bonus segment, with no add-on segment.
                                Text(
                                    text = buildString {
                                        append("可导入时长 合计 ")
                                        append(formatImportRemainingSecondsDisplay(total))
                                        append("（会员购买 ")
                                        append(formatImportRemainingSecondsDisplay(base))
                                        if (addon > 0) {
                                            append(" + 会员加油包 ")
                                            append(formatImportRemainingSecondsDisplay(addon))
                                        }
                                        if (bonus > 0) {
                                            append(" + 赠送/兑换 ")
                                            append(formatImportRemainingSecondsDisplay(bonus))
                                        }
                                        append("）")
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.92f),
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            else -> {
                                // 非会员：仅展示身份与可导入时长
                                Text(
                                    text = "普通用户",
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    color = Color.White,
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = "可导入时长：" +
                                        formatImportRemainingSecondsDisplay(user.totalImportSeconds ?: 0),
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontWeight = FontWeight.Medium,
                                    ),
                                    color = Color.White,
                                )
                            }
                        }
                        // The quota-detail link appears under the member and non-member banners
                        // only, never while logged out or while the user is missing.
                        if (isLoggedIn && user != null) {
                            Spacer(Modifier.height(5.dp))
                            Text(
                                text = "查看额度与有效期 ›",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = Color.White.copy(alpha = 0.82f),
                                    fontWeight = FontWeight.Medium,
                                    textDecoration = TextDecoration.Underline,
                                ),
                                // 进入「额度与有效期」详情
                                modifier = Modifier.clickable(onClick = onImportQuotaDetailClick),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun MeMembershipEntryRow(
    isLoggedIn: Boolean,
    isMember: Boolean,
    onMembershipClick: () -> Unit,
    onLoginClick: () -> Unit,
) {
    // isMember is a plain Boolean from the caller, so the title has exactly two states, upgrade or
    // open, with no unknown case.
    val title = if (isMember) "会员升级" else "会员开通"
    // Logged-out users are sent to login instead of the membership page
    val onClick = if (isLoggedIn) onMembershipClick else onLoginClick
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppVisualTokens.cardRadius))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        border = BorderStroke(1.dp, AppVisualTokens.border),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppVisualTokens.caption,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Decorative chevron. The Surface's clickable handles the tap for the whole row.
            Text(
                text = "›",
                color = AppVisualTokens.caption,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
