/*
 * Shows the invite-friends screen. On first composition it loads the share preview from
 * StudyRepository, then loads the user's invite relations, and keeps both results, along with
 * loading and error flags, in remembered Compose state. The Scaffold body shows a spinner, an
 * error, an empty placeholder, or the content, checked in that order. The content shows the invite
 * code and the copy and share buttons, whose click handlers are built from the loaded preview,
 * followed by a card with relation counts, one row per invitee and reward-state badges. The
 * helpers at the end map channel and reward codes to display text and write labelled plain text to
 * the system clipboard.
 */
package com.norvotia.followread.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvotia.followread.api.InviteRelationItemDto
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.api.MyInviteRelationsDto
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

/** 品牌绿，与通用「复制」按钮区分，作微信分享入口。 */
private val WeChatShareGreen = Color(0xFF07C160)

/**
 * 邀请好友：展示邀请码与分享入口，引导用户将邀请链接或邀请码发送给好友，
 * 并在下方展示「我的邀请」关系列表。
 */
@Composable
fun InviteFriendsScreen(
    studyRepo: StudyRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val snackbarScope = rememberCoroutineScope()

    // Starts as true so the first frame already shows the spinner, before the effect below has had
    // a chance to run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<InviteSharePreviewDto?>(null) }
    var relations by remember { mutableStateOf<MyInviteRelationsDto?>(null) }
    var relationsLoading by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition and is cancelled when
    // the screen leaves. Recomposition does not rerun it, and there is no retry path.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        // The two requests run one after the other: the relations request starts only after the
        // preview call has finished, whether it succeeded or failed.
        studyRepo.getInviteSharePreview()
            .onSuccess { preview = it }
            .onFailure { error = it.message ?: "加载失败" }
        // Cleared before the relations load, so the main content appears while the relations card
        // is still showing its own spinner.
        loading = false

        // 邀请关系数据独立加载，失败不影响主流程
        relationsLoading = true
        // Uses the fixed arguments 1 and 20, and no further requests are made from here. A failure
        // leaves relations null, which the card renders as the unavailable message.
        studyRepo.getMyInviteRelations(1, 20)
            .onSuccess { relations = it }
        // This flag is cleared whatever the outcome. The card therefore separates "still loading"
        // from "failed" only through this flag, since relations is null in both cases.
        relationsLoading = false
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "邀请好友",
                onBack = onBack,
            )
        },
    ) { scaffoldPadding ->
        when {
            // The branches are tested in order, so the spinner takes priority even if an error or
            // preview is already set from an earlier frame.
            loading -> {
                Column(
                    Modifier.fillMaxSize().padding(scaffoldPadding),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = AppVisualTokens.primary)
                }
            }
            // A failure always reaches this branch, because a null exception message is replaced
            // with a fallback text.
            error != null -> {
                Column(
                    Modifier.fillMaxSize().padding(scaffoldPadding).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The !! is needed because a delegated state property cannot be smart-cast.
                    // The branch condition has just checked that error is not null.
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(onClick = onBack) { Text("返回") }
                }
            }
            // A fallback for when loading finished but neither an error nor a preview was
            // recorded.
            preview == null -> {
                Column(
                    Modifier.fillMaxSize().padding(scaffoldPadding).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("暂无数据", color = AppVisualTokens.caption)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBack) { Text("返回") }
                }
            }
            else -> {
                // Read once into a local so that the rest of the block uses one non-null snapshot
                // of the preview.
                val data = preview!!
                // Modifier order matters here. The outer paddings sit outside the scroll
                // container, while the top and bottom padding after verticalScroll are part of the
                // scrolled content, so those gaps scroll with it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(scaffoldPadding)
                        .padding(horizontal = AppVisualTokens.screenHorizontalPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(top = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "把邀请链接或邀请码发给好友。好友点击链接打开 App，或在复制邀请码后登录 App，" +
                            "系统会自动识别邀请关系，双方都可以领取新人礼积分。",
                        color = AppVisualTokens.body,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "我的邀请码",
                        color = AppVisualTokens.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The code is shown as received, with no formatting or masking.
                    Text(
                        text = data.inviteCode,
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // A null or blank shareUrl counts as no link. The same test hides the
                    // copy-link button, and the share action then asks for the copied code instead,
                    // so keep these checks in step.
                    if (data.shareUrl.isNullOrBlank()) {
                        Text(
                            "当前暂不支持分享链接，可先复制邀请码直接发给好友。",
                            color = AppVisualTokens.caption,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The click handler is built from the current context and preview on every
                    // recomposition, so it always sees the latest loaded data.
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = CopyInviteCodeAction(context, data),
                    ) {
                        Text("复制邀请码")
                    }
                    // This is the inverse of the hint check above, so either the hint or the
                    // copy-link button is shown, never both.
                    if (!data.shareUrl.isNullOrBlank()) {
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = CopyShareLinkAction(context, data),
                        ) {
                            Text("复制邀请链接")
                        }
                    }
                    // 有邀请链接时分享网页卡片；否则提示先复制邀请码。
                    // 该控件用微信品牌绿，与「复制」按钮（OutlinedButton）区分，作为对外分享入口。
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WeChatShareGreen,
                            contentColor = Color.White,
                        ),
                        onClick = ShareInviteAction(data, context, snackbarScope),
                    ) {
                        Text("微信好友")
                    }
                // Sits inside the content Column, so the column's 12dp spacing applies on both
                // sides of it. That gives 12 + 16 + 12 = 40dp between the share button and the
                // relations card.
                Spacer(Modifier.height(16.dp))

                // —— 我的邀请（关系清单 + 奖励状态） ——
                MyInviteRelationsSection(relations, relationsLoading)
                }
            }
        }
    }
}

/**
 * 我的邀请模块：展示「累计邀请 / 已奖励 / 待绑手机」统计 + 邀请关系列表。
 * 加载中显示进度，无数据时显示不可用提示。
 */
@Composable
private fun MyInviteRelationsSection(
    dto: MyInviteRelationsDto?,
    loading: Boolean,
) {
    // The card is always drawn with its title. Only the body below the title changes with the
    // loading state and the data.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(1.dp, AppVisualTokens.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "我的邀请",
                color = AppVisualTokens.heading,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            when {
                // The spinner shows only while nothing has been loaded yet. If a dto is already
                // present, the data is shown even while the loading flag is true.
                loading && dto == null -> {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(vertical = 12.dp),
                            color = AppVisualTokens.primary,
                        )
                    }
                }
                // Reached once loading has finished with no data, which includes a failed request.
                dto == null -> {
                    Text(
                        "邀请列表暂不可用",
                        color = AppVisualTokens.caption,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // SpaceBetween pins the first and last stat to the card edges and centres the
                    // middle one.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Counts are shown exactly as the dto reports them and are not recomputed
                        // from the items list, so they can differ from the number of rows below.
                        StatCell("累计邀请", "${dto.totalCount}")
                        StatCell("已奖励", "${dto.rewardedCount}")
                        StatCell("待绑手机", "${dto.pendingPhoneCount}")
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 0.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight on the left header pushes the status header to the right
                        // edge, in line with the badges in each row.
                        Text("手机号/昵称", modifier = Modifier.weight(1f), color = AppVisualTokens.caption, style = MaterialTheme.typography.labelSmall)
                        Text("状态", color = AppVisualTokens.caption, style = MaterialTheme.typography.labelSmall)
                    }
                    Divider(thickness = 1.dp, color = AppVisualTokens.border)
                    Spacer(Modifier.height(2.dp))
                    // The stats row and header are still shown when the list is empty. Only the
                    // rows are replaced by the prompt.
                    if (dto.items.isEmpty()) {
                        Text(
                            "还没有好友通过你的邀请码注册，去分享一下吧~",
                            color = AppVisualTokens.caption,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // A plain Column composes every item at once, which is acceptable because
                        // the list is limited by the request size above.
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            dto.items.forEach { item -> InviteRelationItemRow(item) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the value above its label, centred, as one column of the stats row.
 */
@Composable
private fun StatCell(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(value, color = AppVisualTokens.heading, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Text(label, color = AppVisualTokens.caption, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun InviteRelationItemRow(dto: InviteRelationItemDto) {
    // Joins the parts that are present with a dot separator. For example, a blank createdAt and
    // the channel "wechat" give "微信", while a missing time and the channel "phone_oneclick" give
    // an empty string, and then the suffix line is hidden.
    val suffix = buildList {
        dto.createdAt?.takeIf { it.isNotBlank() }?.let { add(it) }
        // Only the channel label is optional here; channel itself is passed straight to
        // channelLabel.
        channelLabel(dto.channel)?.let { add(it) }
    }.joinToString("  ·  ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧：昵称/手机号 + 时间·渠道（垂直排列）
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
            // Blank strings count as absent, so a nickname of only spaces falls through to the
            // masked phone.
            val nick = dto.inviteeNickname?.takeIf { it.isNotBlank() }
            val phoneMasked = dto.inviteePhoneMasked.takeIf { it.isNotBlank() }
            // The nickname takes priority over the masked phone, and "好友" is used when neither is
            // present.
            val label = when {
                nick != null && phoneMasked != null -> nick
                nick != null -> nick
                phoneMasked != null -> phoneMasked
                else -> "好友"
            }
            when {
                // Only this case adds a second line, putting the masked phone under the nickname.
                // The other three cases render the label alone in the same style.
                nick != null && phoneMasked != null -> {
                    Text(
                        label,
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                    )
                    Text(
                        phoneMasked,
                        color = AppVisualTokens.caption,
                        style = MaterialTheme.typography.labelSmall.copy(lineHeight = 16.sp),
                    )
                }
                nick != null -> {
                    Text(
                        label,
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                    )
                }
                phoneMasked != null -> {
                    Text(
                        label,
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                    )
                }
                else -> {
                    Text(
                        label,
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                    )
                }
            }
            // Uses isNotBlank rather than isNotEmpty, so a suffix made only of whitespace is not
            // rendered.
            if (suffix.isNotBlank()) {
                Text(
                    suffix,
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.labelSmall.copy(lineHeight = 16.sp),
                )
            }
        }
        // Because the text column takes the remaining width through weight(1f), the badge keeps
        // its natural width, and this 8dp gap keeps long names from touching it.
        Spacer(Modifier.width(8.dp))
        RewardStateBadge(state = dto.rewardState)
    }
}

@Composable
private fun RewardStateBadge(state: String) {
    // Three known codes get fixed text and colours. Any other value is shown as its raw text, or
    // "-" if blank, in caption colour on a transparent background.
    val (text, textColor, bgColor) = when (state) {
        "GRANTED" -> Triple("已发放", Color(0xFF047857), Color(0xFFD1FAE5))
        "PENDING_PHONE" -> Triple("待绑手机", Color(0xFFB45309), Color(0xFFFEF3C7))
        "OVER_CAP" -> Triple("超上限", Color(0xFFB91C1C), Color(0xFFFEE2E2))
        else -> Triple(state.ifBlank { "-" }, AppVisualTokens.caption, Color.Transparent)
    }
    // The clip is applied before the background so the fill takes the pill shape. A 999dp corner
    // radius is limited to half the badge height, which fully rounds the ends.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Returns null to drop the channel from the suffix. "phone_oneclick" and blank values are dropped;
 * unknown non-blank codes are shown as they are.
 */
private fun channelLabel(channel: String): String? = when (channel) {
    "phone_sms" -> "短信"
    "phone_oneclick" -> null
    "wechat" -> "微信"
    else -> channel.takeIf { it.isNotBlank() }
}

/** 纯文本剪贴板：邀请码 / 分享链接各占一个 ClipData。 */
internal fun copyPlain(
    context: android.content.Context,
    label: String,
    text: String,
) {
    // The label describes the clip; only the text is what gets pasted.
    val clip = ClipData.newPlainText(label, text)
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever clip was on the system clipboard before.
    cm.setPrimaryClip(clip)
}
