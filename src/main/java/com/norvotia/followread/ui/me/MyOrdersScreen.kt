/*
 * Shows the user's order list page by page, lets them hide an order after a confirm dialog, and
 * renders each order as a card with a thumbnail, status, time and amounts. MyOrdersScreen keeps
 * all list state in remembered Compose state and passes those same holders to loadOrdersPage,
 * which either resets to page one or appends the next page. The first page loads once on entry,
 * and further pages load from an effect inside the list's footer item. Setting showDeleteConfirm
 * to an order number opens the dialog, and a successful hide removes that row locally without
 * reloading. The private helpers turn an OrderDto into the card's title, subtitle, time, price
 * text and thumbnail.
 */
package com.norvotia.followread.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvotia.followread.R
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Owns the list, paging and dialog state. The loader and the delete dialog both mutate this state
 * directly, so the branch shown below follows whichever flags they last set.
 */
@Composable
fun MyOrdersScreen(studyRepo: StudyRepository, onBack: () -> Unit) {
    // Grows by whole pages on append, is replaced on a successful reset, and shrinks by one row on
    // a successful hide.
    val orders = remember { mutableStateListOf<OrderDto>() }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Holds the next page number to request, not the last one loaded. It starts at 1 and advances
    // only after a non-empty page.
    val page = remember { mutableIntStateOf(1) }
    // Starts true so that the first append is allowed. It turns false once a page comes back
    // shorter than pageSize.
    val hasMore = remember { mutableStateOf(true) }
    // An error replaces the screen only while no orders are loaded. A failure on a later page
    // leaves the list visible.
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the order number whose removal is awaiting confirmation. Null means no dialog is
    // shown.
    val showDeleteConfirm = remember { mutableStateOf<String?>(null) }
    // Used both as the request size and as the "full page" test that decides hasMore.
    val pageSize = 20
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // Passes the screen's own state holders, so loadOrdersPage writes straight into what this
    // composable reads.
    suspend fun loadInternal(reset: Boolean) =
        loadOrdersPage(reset, studyRepo, pageSize, page, hasMore, error, loading, loadingMore, orders)

    // Runs on the composition's scope, so a load still in flight is cancelled when the screen
    // leaves composition.
    fun load(reset: Boolean) {
        scope.launch {
            loadInternal(reset)
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition and always takes the
    // reset path.
    LaunchedEffect(Unit) { loadInternal(true) }

    Column(Modifier.fillMaxSize()) {
        BrandedSecondaryTopBar("我的订单", onBack)
        // The branch order matters. The spinner wins while a reset is in flight, the error view is
        // used only with an empty list, and otherwise the list shows.
        when {
            loading.value -> {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { CircularProgressIndicator() }
            }
            error.value != null && orders.isEmpty() -> {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(error.value ?: "加载失败", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry goes through the reset path, so paging starts again from page 1.
                    Button(onClick = { load(true) }) { Text("重试") }
                }
            }
            else -> {
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Adds a small gap above the first card; together with the 10dp item spacing
                    // it sets the top inset.
                    item {
                        Spacer(Modifier.height(4.dp))
                    }
                    // Item keys are built from orderNo, so a row keeps its identity when another
                    // is removed after a hide. Lazy list keys must be unique, so order numbers
                    // must not repeat across pages.
                    items(
                        count = orders.size,
                        key = MyOrdersItemsKey({ it.orderNo }, orders),
                        contentType = MyOrdersItemsContentType(MyOrdersItemsKeyDefault, orders),
                    ) { index ->
                        MyOrdersItemContent(index, orders, showDeleteConfirm, view)
                    }
                    item {
                        // The footer's button loads the next page again after a failed one.
                        MyOrdersListFooter(orders, loadingMore, hasMore, scope, studyRepo, pageSize, page, error, loading)
                        // Keyed on orders.size, so the effect runs again after every append while
                        // the footer is still composed. A short first page therefore chains loads
                        // until a page returns fewer than 20. It also reruns after a hide shrinks
                        // the list. The isNotEmpty check stops an empty first result from starting
                        // an append.
                        LaunchedEffect(orders.size) {
                            // Reaching the footer requests the next page
                            if (!loadingMore.value && hasMore.value && orders.isNotEmpty()) load(false)
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while an order number is pending; any dismissal clears it.
    showDeleteConfirm.value?.let { orderNo ->
        Dialog(onDismissRequest = { showDeleteConfirm.value = null }) {
            Surface(
                shape = MaterialTheme.shapes.large
            ) {
                Column(
                    Modifier
                        .padding(16.dp)
                        .fillMaxWidth()
                ) {
                    Text(
                        "确认从“我的订单”移除该订单吗？",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "移除后不可恢复",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppVisualTokens.caption
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { showDeleteConfirm.value = null }) {
                            Text("取消")
                        }
                        Spacer(Modifier.width(8.dp))
                        // The pending number is cleared before the request starts, so the dialog
                        // closes at once. The captured orderNo is still used for the call.
                        Button(
                            onClick = {
                                showDeleteConfirm.value = null
                                scope.launch {
                                    studyRepo.hideMyOrderFromList(orderNo)
                                        .onSuccess {
                                            // The row is looked up by number rather than by index
                                            // because pages may have been appended, or the row
                                            // removed, while the request ran.
                                            val idx = orders.indexOfFirst { it.orderNo == orderNo }
                                            if (idx >= 0) orders.removeAt(idx)
                                            Toast.makeText(context, "订单已从列表移除", Toast.LENGTH_SHORT).show()
                                        }
                                        .onFailure { e ->
                                            Toast.makeText(
                                                context,
                                                e.message ?: "删除订单失败",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppVisualTokens.danger,
                                contentColor = AppVisualTokens.cardBackground
                            )
                        ) {
                            Text("删除")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lets the user drag a row left by up to actionWidth to uncover a remove action behind it, then
 * snaps the row open or closed on release. onSwipeActionConfirmed runs once each time a drag
 * crosses the reveal threshold, and onDeleteRequest runs when the uncovered action is tapped.
 */
@Composable
internal fun SwipeToDeleteOrderItem(
    orderNo: String,
    onDeleteRequest: () -> Unit,
    onSwipeActionConfirmed: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // A blank order number gets no swipe handling and no action, only the plain content.
    if (orderNo.isBlank()) {
        content()
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on orderNo, so a slot reused for a different order starts closed instead of inheriting
    // the previous row's offset.
    val offsetX = remember(orderNo) { Animatable(0f) }
    val actionWidth = 92.dp
    val density = LocalDensity.current
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // At density 3 the action is 276px wide and the threshold is 124.2px. A release past that
    // opens the row fully; anything less closes it.
    val revealThresholdPx = actionWidthPx * 0.45f
    // A row dragged to -138px at density 3 gives 0.5. This value is used as alpha for the action's
    // background, icon and label, so they fade in as the row opens.
    val progress = ((-offsetX.value) / actionWidthPx).coerceIn(0f, 1f)
    val swipeFeedbackTriggered = remember(orderNo) { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Sits behind the sliding content at full row size, with the action pinned to the trailing
        // edge.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            Surface(
                modifier = Modifier
                    .width(actionWidth)
                    .fillMaxHeight()
                    .clickable { onDeleteRequest() },
                color = AppVisualTokens.danger.copy(alpha = progress),
                shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "移除",
                        tint = AppVisualTokens.cardBackground.copy(alpha = progress)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "移除",
                        color = AppVisualTokens.cardBackground.copy(alpha = progress),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // The lambda form of offset reads the animated value at placement time, and the row moves
        // by the current drag offset.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(orderNo) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // Settles on release. For example, a row dragged to -150px with a
                                // 124.2px threshold snaps to -276px; at -100px it snaps back to 0.
                                val shouldReveal = -offsetX.value > revealThresholdPx
                                val target = if (shouldReveal) -actionWidthPx else 0f
                                offsetX.animateTo(targetValue = target)
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                offsetX.animateTo(targetValue = 0f)
                            }
                        }
                    ) { change, dragAmount ->
                        val newOffset = (offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f)
                        // snapTo is a suspend call, so each drag step launches it on the row's
                        // scope.
                        scope.launch {
                            offsetX.snapTo(newOffset)
                        }
                        // Fire the feedback once per crossing of the reveal threshold
                        if (-newOffset >= revealThresholdPx) {
                            if (!swipeFeedbackTriggered.value) {
                                swipeFeedbackTriggered.value = true
                                onSwipeActionConfirmed()
                            }
                        } else {
                            // Dropping back below the threshold re-arms the callback for the next
                            // crossing.
                            swipeFeedbackTriggered.value = false
                        }
                        // Consuming the change keeps parent gesture handlers from acting on the
                        // same drag.
                        change.consume()
                    }
                }
        ) {
            content()
        }
    }
}

/**
 * The match ignores case, so a bizType such as "CREDIT" maps like "credit". Unknown types are
 * shown as sent.
 */
private fun bizTypeLabel(bizType: String): String {
    return when (bizType.lowercase()) {
        "credit" -> "点数包"
        "membership" -> "会员"
        "duration_pack" -> "导入时长包"
        else -> bizType
    }
}

/**
 * An empty item list and a single blank name both fall back to the placeholder. Multiple items are
 * joined by name without that fallback.
 */
private fun orderProductTitle(order: OrderDto): String {
    if (order.items.isEmpty()) return "商品"
    if (order.items.size == 1) {
        val item = order.items.first()
        return item.productName.ifBlank { "商品" }
    }
    return order.items.joinToString("、") { it.productName }
}

/**
 * Labels are deduplicated. Two credit items plus one membership item give two labels followed by a
 * count of 3. A single item gives just its label, and no items gives null, which hides the
 * subtitle.
 */
private fun orderProductSubtitle(order: OrderDto): String? {
    if (order.items.isEmpty()) return null
    val types = order.items.map { bizTypeLabel(it.bizType) }.distinct().joinToString(" · ")
    return if (order.items.size > 1) "$types · 共${order.items.size}件" else types
}

/**
 * A paid order shows its payment time, falling back to the creation time when paidAt is null or
 * blank, then to "-". Every other status shows the creation time.
 */
private fun orderSingleTimeLabelAndValue(order: OrderDto): Pair<String, String> {
    return if (order.status.lowercase() == "paid") {
        "支付时间" to (order.paidAt?.takeIf { it.isNotBlank() } ?: order.createdAt ?: "-")
    } else {
        "下单时间" to (order.createdAt ?: "-")
    }
}

/**
 * The T separator becomes a space and any fraction after hh:mm:ss is dropped. A value ending in
 * T08:05:09.250Z ends in " 08:05:09Z"; a zone suffix after the fraction is kept.
 */
private fun formatOrderListTimeValue(raw: String): String {
    if (raw.isBlank() || raw == "-") return raw
    // Normalize ISO-like values and keep second-level precision
    val compact = raw.trim().replace('T', ' ')
    return compact.replace(Regex("(\\d{2}:\\d{2}:\\d{2})\\.\\d+"), "$1")
}

/**
 * Negative amounts show as zero. For example, 1999 cents becomes ¥19.99.
 */
private fun formatYuanFromCent(cent: Int): String {
    val yuan = cent.coerceAtLeast(0) / 100.0
    return String.format("¥%.2f", yuan)
}

/**
 * Membership orders with a week, month or quarter product code get a poster image. Everything else
 * gets an icon tile colored by bizType. The code is compared lowercased, and a null code never
 * matches.
 */
@Composable
private fun OrderProductThumb(
    bizType: String,
    productCode: String?,
    modifier: Modifier = Modifier
) {
    val code = productCode?.lowercase().orEmpty()
    val bizTypeLower = bizType.lowercase()
    val membershipPosterRes = if (bizTypeLower == "membership") {
        when (code) {
            "member_week" -> R.drawable.order_product_membership_week
            "member_month" -> R.drawable.order_product_membership_month
            "member_quarter" -> R.drawable.order_product_membership_quarter
            else -> null
        }
    } else {
        null
    }
    if (membershipPosterRes != null) {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF1F5F9)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(membershipPosterRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        return
    }
    // Unknown types get a neutral tile that reuses the credit icon.
    val (bg, fg, icon) = when (bizType.lowercase()) {
        "credit" -> Triple(
            Color(0xFFE3F2FD),
            Color(0xFF1E88E5),
            Icons.Outlined.Inventory2
        )
        "duration_pack" -> Triple(
            Color(0xFFE8F5E9),
            Color(0xFF43A047),
            Icons.Outlined.Schedule
        )
        "membership" -> Triple(
            Color(0xFFFFF4E5),
            Color(0xFFFF9800),
            Icons.Filled.Star
        )
        else -> Triple(
            Color(0xFFF1F5F9),
            Color(0xFF64748B),
            Icons.Outlined.Inventory2
        )
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(32.dp)
        )
    }
}

/**
 * Builds one order card: thumbnail, title, subtitle, time, status pill and price on top, then the
 * order number with a copy button and the amount paid below.
 */
@Composable
internal fun MyOrderItem(dto: OrderDto) {
    val context = LocalContext.current
    // Puts the raw order number on the clipboard, without the label prefix shown on the card.
    val onCopyOrderNo = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("order_no", dto.orderNo))
        Toast.makeText(context, "已复制单号", Toast.LENGTH_SHORT).show()
    }
    // Status matching ignores case; an unknown status is shown as sent, in the neutral color.
    val (statusText, statusColor) = when (dto.status.lowercase()) {
        "paid" -> "已支付" to Color(0xFF16A34A)
        "refunded" -> "已退款" to Color(0xFF6D28D9)
        "closed" -> "已关闭" to Color(0xFF64748B)
        "pending" -> "待支付" to Color(0xFFD97706)
        else -> dto.status to Color(0xFF64748B)
    }
    val (timeLabel, timeValue) = orderSingleTimeLabelAndValue(dto)
    val subtitle = orderProductSubtitle(dto)
    val firstItem = dto.items.firstOrNull()
    // With no items the thumbnail defaults to the membership type. Its null code gives the star
    // tile, not a poster.
    val firstBizType = firstItem?.bizType ?: "membership"
    val firstProductCode = firstItem?.productCode
    // These codes must match the ones OrderProductThumb turns into posters, or a poster would get
    // the square size or a tile the wide size.
    val membershipVisualSet = setOf("member_week", "member_month", "member_quarter")
    val isMembershipVisual = firstBizType.equals("membership", ignoreCase = true) &&
        membershipVisualSet.contains(firstProductCode?.lowercase())
    val thumbSize = if (isMembershipVisual) {
        Modifier.width(88.dp).height(55.dp)
    } else {
        Modifier.size(72.dp)
    }
    // The top-right price is the unit price only for single-item orders, falling back to the
    // total. The bottom row always shows the total. For example, one item with unitPriceCent 1500
    // and a total of 1200 shows ¥15.00 on top and ¥12.00 below.
    val singleProductPriceCent = when {
        dto.items.isEmpty() -> dto.totalAmountCent
        dto.items.size == 1 -> firstItem?.unitPriceCent ?: dto.totalAmountCent
        else -> dto.totalAmountCent
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = AppVisualTokens.cardBackground
    ) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp, horizontal = 12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                OrderProductThumb(
                    bizType = firstBizType,
                    productCode = firstProductCode,
                    modifier = thumbSize
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = orderProductTitle(dto),
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = AppVisualTokens.heading,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (!subtitle.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = AppVisualTokens.caption,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = timeLabel,
                            style = MaterialTheme.typography.labelSmall,
                            color = AppVisualTokens.caption,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = formatOrderListTimeValue(timeValue),
                            style = MaterialTheme.typography.labelSmall,
                            color = AppVisualTokens.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = statusColor,
                        modifier = Modifier
                            .background(statusColor.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = formatYuanFromCent(singleProductPriceCent),
                        style = MaterialTheme.typography.bodyMedium,
                        color = AppVisualTokens.heading
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Divider(color = AppVisualTokens.caption.copy(alpha = 0.12f))
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 28dp copy button plus the 2dp spacer before it.
                val actionButtonWidth = 28.dp + 2.dp
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 4.dp, end = 8.dp, bottom = 4.dp)
                ) {
                    val orderNoText = "单号：${dto.orderNo}"
                    // Leave room for the copy button next to the order number
                    val textWidth = (maxWidth - actionButtonWidth).coerceAtLeast(0.dp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = orderNoText,
                            style = MaterialTheme.typography.labelSmall,
                            color = AppVisualTokens.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = textWidth)
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        IconButton(
                            onClick = onCopyOrderNo,
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.ContentCopy,
                                contentDescription = "复制单号",
                                tint = AppVisualTokens.caption,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                    }
                }
                // Shows the order total regardless of item count.
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = "实付款",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppVisualTokens.caption
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = formatYuanFromCent(dto.totalAmountCent),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = Color(0xFFFF5000)
                    )
                }
            }
        }
    }
}

/**
 * Loads one page into orders. With reset it starts again from page 1 and shows the full-screen
 * spinner; without reset it appends the next page and marks loadingMore. The flags it sets drive
 * which branch MyOrdersScreen shows.
 */
internal suspend fun loadOrdersPage(
    reset: Boolean,
    studyRepo: StudyRepository,
    pageSize: Int,
    page: MutableIntState,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    orders: SnapshotStateList<OrderDto>,
) {
    if (reset) {
        page.intValue = 1
        hasMore.value = true
        error.value = null
        loading.value = true
    } else {
        // Appends are skipped when no further page exists or one is already in flight, which
        // absorbs repeated triggers from the footer effect.
        if (!hasMore.value || loadingMore.value) return
        loadingMore.value = true
    }
    // Requests the stored next page. For a reset it was set to 1 above.
    studyRepo.getMyOrders(page.intValue, pageSize)
        .onSuccess { list ->
            if (reset) orders.clear()
            orders.addAll(list)
            // A full page means another may follow. With 45 orders the pages return 20, 20 and 5,
            // hasMore ends false, and page stops at 4. With exactly 40 orders, a third, empty
            // request is needed to learn the end.
            hasMore.value = list.size >= pageSize
            // An empty page leaves the page number unchanged, so it is requested again on the next
            // load.
            if (list.isNotEmpty()) page.intValue += 1
        }
        .onFailure { e ->
            error.value = e.message ?: "加载订单失败"
        }
    // Both flags are cleared after success or failure alike, which ends the spinner and allows the
    // next append.
    loading.value = false
    loadingMore.value = false
}
