package com.norvotia.followread.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.norvotia.followread.R
import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.ui.common.UserAvatarImage
import com.norvotia.followread.ui.formatImportRemainingSecondsDisplay
import com.norvotia.followread.ui.theme.AppVisualTokens

@Composable
private fun BuyMembershipCtaBar(
    /** 距底部的抬升高度 */
    lift: Dp = 140.dp,
    onClick: () -> Unit,
) {
    // zIndex keeps the bar drawn above its siblings in the same parent. The shadow is applied
    // after the padding, so it follows the button's area rather than the padded box. clip = false
    // leaves the content unclipped, since the Button applies its own rounded shape.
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

/** 非会员不可使用慢速倍速时返回提示文案，否则返回 null */
private fun nonMemberPresetsNotice(router: RouterService): String? {
    // Without a site config, no notice is returned, so the restriction is shown only once the
    // config is known.
    val cfg = router.siteConfig ?: return null
    // When the config allows slower speeds for non-members, there is nothing to warn about.
    if (cfg.nonMemberSpeedAllowed) return null
    return "探索版仅支持正常语速与 1.00× 倍速；0.75×/0.5× 为会员专享，暂不可选。"
}

@Composable
private fun MeAvatarBlock(
    isLoggedIn: Boolean,
    user: User?,
    avatarCache: AvatarCacheRepository
) {
    val url = user?.avatarUrl
    // The lookup is keyed on url, so it is not repeated on every recomposition. A null url is
    // still passed to getCachedFile.
    val cachedFile = remember(url) { avatarCache.getCachedFile(url) }
    val blockSize = 56.dp
    // Being logged out overrides any avatar data. A cached file is preferred over loading the URL.
    // The default drawable is used only when the URL is null or blank.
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

@Composable
private fun MeHeroProfileCard(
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
                // The clip comes before clickable, so the press ripple stays inside the circle.
                // Tapping the avatar either logs in or opens the profile, depending on isLoggedIn.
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
                    // The cache lookup reruns only when the avatar URL changes. It also runs when
                    // logged out, but the result is then ignored by the branches below.
                    val cached = remember(user?.avatarUrl) {
                        avatarCache.getCachedFile(user?.avatarUrl)
                    }
                    when {
                        // The avatar source is chosen in priority order: cached file, then remote
                        // URL, then the bundled default. The person icon is used only when logged
                        // out.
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
                            // The label shows the login prompt whenever user is null. The click
                            // handler, however, checks only isLoggedIn, so a logged-in user with
                            // no data loaded yet is sent to onProfileClick.
                            !isLoggedIn || user == null -> "点击登录"
                            // A logged-in user with a blank nickname sees a prompt to set one
                            // instead of an empty title.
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
                    // The star is a translucent decoration only and has no content description.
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
                        // Branch order matters. Logged-out users are handled first, then a missing
                        // user. That lets the later branches use user as non-null through smart
                        // casting.
                        when {
                            // When logged out, the duration falls back to 0 whenever user is null.
                            !isLoggedIn -> {
                                Text(
                                    text = "登录后查看会员权益",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = Color.White.copy(alpha = 0.9f)
                                )
                                Spacer(Modifier.height(6.dp))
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
                                // An error message takes precedence over the loading states. It is
                                // shown only while the user is still null.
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
                                        Text(
                                            text = userLoadError,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color.White.copy(alpha = 0.85f),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        // The 999.dp corner radius turns the retry label into a
                                        // pill. Clicks are disabled while isUserLoading is true,
                                        // so a new load cannot be triggered while one is running.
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
                                    // Tells an in-flight load apart from the state where no error
                                    // has occurred but nothing has loaded yet.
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
                            // isMember is compared with true, so a null value is treated the same
                            // as a non-member.
                            user.isMember == true -> {
                                Text(
                                    text = memberBannerTitle(user),
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    color = Color.White,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(4.dp))
                                // Keeps only the first 10 characters of a non-blank expiry string,
                                // so any longer timestamp shows just its leading part. A null or
                                // blank expiry shows "会员已开通" instead.
                                Text(
                                    text = user.membershipValidUntil?.takeIf { it.isNotBlank() }
                                        ?.let { val s = it.take(10); "有效期至 $s" }
                                        ?: "会员已开通",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.92f),
                                )
                                // Missing counts read as 0. Because of that, the add-on and bonus
                                // parts below are left out rather than shown as zero.
                                val total = user.totalImportSeconds ?: 0
                                val base = user.baseImportSeconds ?: 0
                                val addon = user.addonImportSeconds ?: 0
                                val bonus = user.creditImportSeconds ?: 0
                                Spacer(Modifier.height(6.dp))
                                // The base part is always shown, even at 0. The add-on and bonus
                                // parts appear only when greater than 0. For example, base 3000,
                                // add-on 600 and bonus 0 produce "合计 …（会员购买 … + 会员加油包 …）" with no
                                // bonus segment. The line is capped at 3 lines because the
                                // gradient box has a fixed height.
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
                        // The quota detail link is shown only when logged in with a loaded user.
                        // It sits outside the when block, so it applies to members and non-members
                        // alike.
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

/**
 * Picks the banner title in priority order. A non-blank package name wins and gets " · 会员"
 * appended unless it already contains "会员". Otherwise the package type list is used, and "会员中心" is
 * the final fallback.
 */
private fun memberBannerTitle(user: User): String {
    val name = user.membershipPackage?.name?.takeIf { it.isNotBlank() }
    if (name != null) {
        return if (name.contains("会员")) name else "$name · 会员"
    }
    val rawTypes = user.membershipPackageTypes
    if (rawTypes != null) {
        // Blank entries and "promo_gift" are dropped. Only the four listed type codes are kept,
        // and duplicates collapse in first-seen order. Codes with no display name are skipped. For
        // example, ["premium", "premium", "promo_gift", "basic"] becomes the premium and basic
        // display names joined by " + ". An empty array, or one where everything is filtered out,
        // falls through to "会员中心".
        val expanded = (0 until rawTypes.length())
            .mapNotNull { i -> rawTypes.optString(i, "").takeIf { it.isNotBlank() } }
            // 赠送项不展示给用户
            .filterNot { it == "promo_gift" }
            .filter { it in setOf("basic", "premium", "one_month", "monthly") }
            .distinct()
            .mapNotNull { MembershipPackagePricing.typeDisplayName(it) }
            .joinToString(" + ")
        // Uses the local isNotblank helper, so a result made only of whitespace still falls back.
        if (expanded.isNotblank()) return "$expanded · 会员"
    }
    return "会员中心"
}

/**
 * True when anything is left after trimming leading and trailing whitespace.
 */
private fun String.isNotblank(): Boolean = this.trim().isNotEmpty()
