/*
 * Shows the membership centre and runs the purchase flow. The view model's UI state is split into
 * a membership tab (bizType "membership") and a time-pack tab (every other bizType), and each
 * tab's products are sorted by sortOrder. The remembered card index is clamped against the current
 * tab's list on every recomposition and handed to resetSelectedIndex whenever the tab changes. A
 * purchase goes through the bottom bar: its button needs a selected product and agreed terms, then
 * opens the payment sheet, and the sheet's pay action closes the sheet before calling buyProduct
 * with "wechat" or "alipay". Each purchase-success event from the view model is passed to
 * showPurchaseSuccess together with the snackbar host and onPurchaseSuccess.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvotia.followread.api.MembershipPlanItem
import com.norvotia.followread.api.ProductItem
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rows of the benefit table. BenefitTable fills in null fields: freeStatus becomes "—", a null
 * vipDetailText gives "✓" or "—" from vipHasAccess, and a null packStatus gives "✓" or "—" from
 * packHasAccess. In the last row, packStatus "按包发放" is set, so that text is shown and
 * packHasAccess = true has no effect.
 */
private val benefitRows = listOf(
    BenefitRow("素材数量", "20 个", vipDetailText = "500 个"),
    BenefitRow("单个文件时长", "10 分钟", vipDetailText = "30 分钟"),
    BenefitRow("逐句精练 / 短语练习", null, packStatus = "—"),
    BenefitRow("导入时长", "试用额度", vipDetailText = "按套餐发放", packStatus = "按包发放", packHasAccess = true),
)

/**
 * Membership centre: the current membership, products in two tabs (membership / time packs), the
 * benefit table, and buying the selected product with WeChat Pay or Alipay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(
    viewModel: MembershipViewModel,
    onBack: () -> Unit,
    onPurchaseSuccess: () -> Unit,
    onMembershipAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
) {
    // Needed to build a Context for buyProduct, which is called from the payment sheet.
    val context = LocalContext.current
    // The State holder is kept as well as its value because MembershipAgreementContent is given
    // the holder itself.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // 0 is the membership tab and 1 is the time-pack tab. The product filter and the empty-state
    // text both compare against 0.
    val selectedTab = remember { mutableIntStateOf(0) }
    // This is an index into currentProducts (the filtered, sorted list for the selected tab), not
    // into state.products. It can go past the end of a shorter list, which is why it is clamped
    // further down.
    val selectedIndex = remember { mutableIntStateOf(0) }
    // The payment sheet only opens while this is true. It starts false each time the screen enters
    // composition.
    val agreedToTerms = remember { mutableStateOf(false) }
    val showPaymentSheet = remember { mutableStateOf(false) }

    // Restarts every time the tab changes, so each tab switch hands the selection to
    // resetSelectedIndex instead of carrying the old tab's index into a different list.
    LaunchedEffect(selectedTab.intValue) { resetSelectedIndex(selectedIndex) }
    // Keyed on the view model, so the collection starts once and keeps running across
    // recompositions. It is cancelled only when the view model changes or the screen leaves
    // composition.
    LaunchedEffect(viewModel) {
        viewModel.purchaseSucceeded.collect { showPurchaseSuccess(snackbarHostState, onPurchaseSuccess) }
    }

    // Lets each product card find its plan's import quota from the product's planCode. If two
    // plans share a code, associateBy keeps the last one.
    val planByCode = state.plans.associateBy { it.code }
    // A product belongs to tab 0 exactly when its bizType equals "membership"; any other value,
    // including null, puts it in tab 1. A null sortOrder becomes Int.MAX_VALUE, so it sorts last,
    // and because sortedBy is stable, ties keep the server's order.
    val currentProducts = state.products
        .filter { (it.bizType == "membership") == (selectedTab.intValue == 0) }
        .sortedBy { it.sortOrder ?: Int.MAX_VALUE }
    // With 3 products and a stored index of 5, the result is 2. With an empty list, the upper
    // bound is raised from -1 to 0, so coerceIn gets the range 0..0 and does not throw for a
    // maximum below the minimum.
    val selectedIndexClamped = selectedIndex.intValue.coerceIn(0, (currentProducts.size - 1).coerceAtLeast(0))
    // Null only when the current tab has no products. The bottom bar then shows "请选择商品" and the
    // payment sheet cannot open.
    val selectedProduct = currentProducts.getOrNull(selectedIndexClamped)

    Scaffold(
        topBar = { BrandedSecondaryTopBar(title = "会员中心", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (!state.loading || state.products.isNotEmpty()) {
                // The bar is hidden only during a first load that has no products yet. Once
                // products exist, it stays visible through later reloads.
                Surface(shadowElevation = 8.dp) {
                    // MembershipAgreementContent returns a composable lambda, which the trailing
                    // () invokes in place. The subtitle is the name plus formatPrice, for example
                    // priceCent 1990 gives "¥19.90".
                    MembershipAgreementContent(
                        selectedProduct = selectedProduct,
                        scope = scope,
                        agreedToTerms = agreedToTerms,
                        snackbarHostState = snackbarHostState,
                        showPaymentSheet = showPaymentSheet,
                        uiState = uiState,
                        ctaTitle = if (state.purchasing) "支付处理中…" else "立即购买",
                        ctaSubtitle = selectedProduct?.let { "${it.name} ${formatPrice(it.priceCent)}" } ?: "请选择商品",
                        onMembershipAgreement = onMembershipAgreement,
                        onPrivacyPolicy = onPrivacyPolicy,
                    )()
                }
            }
        },
    ) { padding ->
        when {
            // The spinner replaces the content only when nothing has been loaded yet. A reload
            // that already has products keeps the list on screen.
            state.loading && state.products.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppVisualTokens.primary)
            }
            // An error fills the screen only when there are no products. An error that arrives
            // alongside products falls through to the normal content.
            state.error != null && state.products.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The error text is shown as the view model provides it.
                Text(state.error, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
                // The retry button calls loadData again; the products and the error are then
                // cleared or replaced only by the view model.
                OutlinedButton(
                    onClick = { viewModel.loadData() },
                    content = `ComposableSingletons$MembershipScreenKt`.`lambda_1`,
                )
            }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The snapshot is rebuilt from the UI state on every recomposition, so the banner
                // always shows the latest membership fields.
                MembershipBanner(
                    MembershipUserSnapshot(
                        planName = state.membershipPlanName,
                        validUntil = state.membershipValidUntil,
                        durationType = state.membershipDurationType,
                        totalImportSec = state.totalImportRemainingSec,
                    ),
                )
                // A tap writes selectedTab, which re-filters currentProducts and restarts the
                // LaunchedEffect keyed on the tab.
                TabRow(selectedTabIndex = selectedTab.intValue) {
                    listOf("会员", "时长包").forEachIndexed { index, label ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
                            text = { Text(label) },
                        )
                    }
                }
                // MembershipEmptyProductsText reads the same tab state to choose between the "no
                // membership products" wording and the "no time packs" wording.
                if (currentProducts.isEmpty()) {
                    MembershipEmptyProductsText(selectedTab)
                } else {
                    // Only the clamped index decides which card is drawn as selected, so a stale
                    // stored index never leaves the row without a selection while products exist.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        content = productCards(currentProducts, selectedIndexClamped, planByCode, selectedIndex),
                    )
                }
                // The purchase message is shown between the cards and the benefit table whenever
                // the view model sets one.
                state.purchaseMessage?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = AppVisualTokens.body,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The benefit table is static and the same on both tabs.
                BenefitTable()
            }
        }
    }

    // Both the flag and a selected product are needed. If the list empties while the flag is true,
    // the sheet disappears but the flag stays set.
    if (showPaymentSheet.value && selectedProduct != null) {
        // Copies the value into a local val so the onPay lambda keeps this non-null product.
        val product = selectedProduct
        // Remembered without keys, so the dismiss action is built once. It stays valid because the
        // showPaymentSheet state object is itself remembered and never replaced.
        ModalBottomSheet(onDismissRequest = remember { DismissPaymentSheetAction(showPaymentSheet) }) {
            PaymentOptionsBottomSheet(
                product = product,
                onDismiss = remember { ClosePaymentSheetAction(showPaymentSheet) },
                onPay = { payChannel ->
                    // Hidden before buyProduct runs, so the sheet closes whatever the purchase result.
                    showPaymentSheet.value = false
                    viewModel.buyProduct(context, product, payChannel)
                },
            )
        }
    }
}

/** LazyRow content for the current products, keyed by product code. */
private fun productCards(
    currentProducts: List<ProductItem>,
    selectedIndexClamped: Int,
    planByCode: Map<String, MembershipPlanItem>,
    selectedIndex: MutableIntState,
): LazyListScope.() -> Unit = {
    items(
        count = currentProducts.size,
        key = { index -> currentProducts[index].code },
        contentType = { null },
    ) { index ->
        val product = currentProducts[index]
        // Null when the product has no plan code or that code is missing from planByCode.
        val importQuotaSec = product.planCode?.let { planByCode[it]?.importQuotaSeconds }
        // remember(index) keeps one click lambda per position across recompositions. It writes the
        // raw index, which the screen clamps before use.
        val onClick = remember(index) { { selectedIndex.intValue = index } }
        ProductCard(
            product = product,
            importQuotaSeconds = importQuotaSec,
            selected = index == selectedIndexClamped,
            onClick = onClick,
            modifier = Modifier.width(156.dp),
        )
    }
}

/**
 * Takes a snapshot rather than the whole UI state, so the banner depends only on the plan name,
 * the validity and the import time.
 */
@Composable
private fun MembershipBanner(user: MembershipUserSnapshot) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.primary,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null planName is shown as "尚未开通会员".
            Text(
                user.planName ?: "尚未开通会员",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
            // Only the first ten characters are shown, so a longer date-time string keeps only its
            // leading part. Shorter strings are shown whole.
            user.validUntil?.let { Text("有效期至 ${it.take(10)}", color = Color.White, fontSize = 13.sp) }
            // Integer division drops the remainder: 150 seconds shows as 2 minutes and 59 seconds
            // as 0.
            user.totalImportSec?.let { Text("剩余导入时长 ${it / 60} 分钟", color = Color.White, fontSize = 13.sp) }
        }
    }
}

/**
 * One tappable product card. Selection is shown only through the border, which is 2dp in the
 * primary colour when selected and 1dp in the border colour otherwise.
 */
@Composable
internal fun ProductCard(
    product: ProductItem,
    importQuotaSeconds: Int?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) AppVisualTokens.primary else AppVisualTokens.border),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(product.name, color = AppVisualTokens.heading, style = MaterialTheme.typography.titleSmall)
            Text(formatPrice(product.priceCent), color = AppVisualTokens.primary, style = MaterialTheme.typography.titleLarge)
            (importQuotaSeconds ?: product.importSeconds)?.let {
                // The plan's quota wins over the product's own importSeconds, and the line is
                // skipped when both are null. For example, 1800 seconds shows as "导入时长 30 分钟".
                Text("导入时长 ${it / 60} 分钟", color = AppVisualTokens.caption, style = MaterialTheme.typography.labelSmall)
            }
            // The credit line appears only for products that have a creditCount.
            product.creditCount?.let { Text("次数 $it", color = AppVisualTokens.caption, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/**
 * Builds a fixed four-column grid: feature, free, member and time pack. The header and every row
 * use the same BenefitCell, so the columns line up.
 */
@Composable
private fun BenefitTable() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("权益对比", color = AppVisualTokens.heading, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth()) {
            listOf("权益", "免费", "会员", "时长包").forEach { BenefitCell(it, AppVisualTokens.caption) }
        }
        benefitRows.forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                BenefitCell(row.feature, AppVisualTokens.heading)
                BenefitCell(row.freeStatus ?: "—", AppVisualTokens.body)
                // vipDetailText takes precedence: the first row shows "500 个", and only a row
                // without that text falls back to vipHasAccess.
                BenefitCell(row.vipDetailText ?: if (row.vipHasAccess) "✓" else "—", AppVisualTokens.primary)
                // The pack column follows the same rule as the member column, with packStatus
                // first and packHasAccess as the fallback.
                BenefitCell(row.packStatus ?: if (row.packHasAccess) "✓" else "—", AppVisualTokens.body)
            }
        }
    }
}

@Composable
private fun RowScope.BenefitCell(text: String, color: Color) {
    // weight(1f) gives every cell an equal share of the row's width, whatever its text length.
    Text(text, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodySmall)
}

/** The payment sheet: WeChat Pay (0) or Alipay (1), then "确认支付" hands on "wechat" or "alipay". */
@Composable
private fun ColumnScope.PaymentOptionsBottomSheet(
    product: ProductItem,
    onDismiss: () -> Unit,
    onPay: (String) -> Unit,
) {
    // Starts at 0 (WeChat Pay) each time the sheet is composed, so the choice is not kept between
    // openings.
    val selectedPayment = remember { mutableIntStateOf(0) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "选择支付方式",
            modifier = Modifier.weight(1f),
            color = AppVisualTokens.heading,
            style = MaterialTheme.typography.titleMedium,
        )
        // The close button calls onDismiss, which only hides the sheet and does not start a
        // payment.
        IconButton(onClick = onDismiss, content = `ComposableSingletons$MembershipScreenKt`.`lambda_2`)
    }
    Text(
        "${product.name}  ${formatPrice(product.priceCent)}",
        modifier = Modifier.padding(horizontal = 16.dp),
        color = AppVisualTokens.body,
    )
    // The list order sets the indices that the confirm button maps to channel strings, so
    // reordering the labels would swap the channels sent.
    listOf("微信支付", "支付宝").forEachIndexed { index, label ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { selectedPayment.intValue = index }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the row and the radio button set the same index, so a tap anywhere on the row
            // selects that option.
            RadioButton(selected = selectedPayment.intValue == index, onClick = { selectedPayment.intValue = index })
            Text(label, color = AppVisualTokens.heading)
        }
    }
    // Index 0 sends "wechat" and every other index sends "alipay".
    Button(
        onClick = { onPay(if (selectedPayment.intValue == 0) "wechat" else "alipay") },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        content = `ComposableSingletons$MembershipScreenKt`.`lambda_3`,
    )
}

/** The buy button's two lines: the action and the selected product with its price. */
@Composable
internal fun RowScope.PurchaseCtaContent(title: String, subtitle: String) {
    // The two text lines are stacked and centred inside the button's row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, style = MaterialTheme.typography.labelSmall)
    }
}

/** Opens the payment sheet for the selected product once the terms are agreed, else asks for that. */
internal fun purchaseClickAction(
    scope: CoroutineScope,
    selectedProduct: ProductItem?,
    agreedToTerms: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    showPaymentSheet: MutableState<Boolean>,
): () -> Unit = {
    when {
        // With no product selected, the click does nothing.
        selectedProduct == null -> Unit
        // The hint runs in a coroutine because showing a snackbar suspends. The sheet stays closed
        // until the terms are agreed.
        !agreedToTerms.value -> scope.launch { showAgreementHint(snackbarHostState) }
        else -> showPaymentSheet.value = true
    }
}

/**
 * Sets the flag to the checkbox's new value, for use as its onCheckedChange.
 */
internal fun agreementToggle(agreedToTerms: MutableState<Boolean>): (Boolean) -> Unit = { agreedToTerms.value = it }

/**
 * Flips the flag, so a tap on the agreement row works like a tap on the checkbox.
 */
internal fun agreementRowAction(agreedToTerms: MutableState<Boolean>): () -> Unit = { agreedToTerms.value = !agreedToTerms.value }

/**
 * Divides by 100.0 and keeps two decimals: 1990 gives "¥19.90" and 5 gives "¥0.05". format uses
 * the default locale, so the decimal separator follows that locale.
 */
private fun formatPrice(priceCent: Int): String = "¥" + "%.2f".format(priceCent / 100.0)
