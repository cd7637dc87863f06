package com.norvotia.followread.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.norvotia.followread.R
import com.norvotia.followread.data.CopyrightDeclarationStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.formatImportRemainingSecondsDisplay
import com.norvotia.followread.ui.importSingleFileDurationHintLine
import com.norvotia.followread.ui.theme.AppVisualTokens
import com.norvotia.followread.ui.upload.CopyrightDeclarationDialog
import com.norvotia.followread.ui.upload.UploadUiState

/**
 * Draws the home drawable at 26dp, nudged up by 1dp. It takes its tint from LocalContentColor, so
 * the selected and unselected icon colours set on the enclosing NavigationBarItem apply without
 * passing colours in.
 */
@Composable
private fun HomeTabIcon(contentDescription: String?) {
    Icon(
        painter = painterResource(R.drawable.ic_home),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(26.dp)
            .offset(y = (-1).dp),
        tint = LocalContentColor.current,
    )
}

/**
 * Same size, offset and inherited tint as HomeTabIcon, but with the featured drawable; the
 * RESOURCES tab uses it.
 */
@Composable
private fun FeaturedTabIcon(contentDescription: String?) {
    Icon(
        painter = painterResource(R.drawable.ic_featured),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(26.dp)
            .offset(y = (-1).dp),
        tint = LocalContentColor.current,
    )
}

/**
 * Same layout as the other tab icons, with the material-library drawable; the HISTORY tab uses it,
 * so the icon name and the tab name differ.
 */
@Composable
private fun LibraryTabIcon(contentDescription: String?) {
    Icon(
        painter = painterResource(R.drawable.ic_material_library),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(26.dp)
            .offset(y = (-1).dp),
        tint = LocalContentColor.current,
    )
}

/**
 * Same layout as the other tab icons, with the "me" drawable, for the ME tab.
 */
@Composable
private fun MeTabIcon(contentDescription: String?) {
    Icon(
        painter = painterResource(R.drawable.ic_me),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(26.dp)
            .offset(y = (-1).dp),
        tint = LocalContentColor.current,
    )
}

/**
 * Holds no selected-tab state of its own: a tab click changes nothing on screen until the caller
 * feeds the new value back as selectedTab. The four content slots are composed by this screen, and
 * only the selected one exists at a time. Upload entry points (onLocalUpload,
 * onBaiduNetdiskUpload, onGoBindPhone) are plain callbacks, and this screen only decides when to
 * call them. importRemainingSeconds, isImportQuotaLoading and isMember are passed straight through
 * to the sheet.
 */
@Composable
fun MainTabScreen(
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    initialTagToFilter: String? = null,
    onTagFilterConsumed: () -> Unit = {},
    studyRepo: StudyRepository,
    /** 为 null 时按 isImportQuotaLoading 显示「加载中…」或「—」。 */
    importRemainingSeconds: Int? = null,
    isImportQuotaLoading: Boolean = false,
    isMember: Boolean? = null,
    hasBoundPhone: Boolean,
    onGoBindPhone: () -> Unit,
    onLocalUpload: () -> Unit,
    onBaiduNetdiskUpload: () -> Unit,
    uploadState: UploadUiState = UploadUiState(),
    onImportSuccess: () -> Unit = {},
    onUploadStateConsumed: () -> Unit = {},
    homeContent: @Composable (onFabClick: () -> Unit) -> Unit,
    historyContent: @Composable (initialTagToFilter: String?, onTagFilterConsumed: () -> Unit) -> Unit,
    resourcesContent: @Composable () -> Unit,
    meContent: @Composable () -> Unit,
) {
    val accent = AppVisualTokens.primary
    val navIdle = AppVisualTokens.caption
    val navIndicator = AppVisualTokens.primaryIndicator
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember(context) { CopyrightDeclarationStore(context.applicationContext) }
    // The three flags are kept as MutableState holders and not only as delegated vars. The holders
    // themselves go to UploadSheetContent, so a write made there is observed here and recomposes
    // this screen.
    val showUploadSheetState = remember { mutableStateOf(false) }
    val showCopyrightDialogState = remember { mutableStateOf(false) }
    val showBindPhoneGuideState = remember { mutableStateOf(false) }
    var showUploadSheet by showUploadSheetState
    var showCopyrightDialogForLocal by showCopyrightDialogState
    var showBindPhoneGuideDialog by showBindPhoneGuideState
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered so the snackbar queue survives recomposition. It is shared by the Scaffold's
    // host, the upload-result effect and the sheet content.
    val snackbarHostState = remember { SnackbarHostState() }

    val uploadStatus = uploadState.status
    // Keyed on the status alone, so the effect restarts only when the status value changes. Two
    // Error results in a row with no other status between them produce one snackbar. Success calls
    // onImportSuccess before onUploadStateConsumed.
    LaunchedEffect(uploadStatus) {
        when (uploadState.status) {
            UploadUiState.Status.Success -> {
                onImportSuccess()
                onUploadStateConsumed()
            }
            UploadUiState.Status.Error -> {
                if (!uploadState.suppressBusinessPrompt) {
                    // showSnackbar suspends until the snackbar is dismissed or times out, so
                    // onUploadStateConsumed runs only after that. If the status changes first, the
                    // effect is cancelled and the consume call for this error is skipped. A null
                    // message falls back to a fixed text, and suppressBusinessPrompt skips the
                    // snackbar but still consumes.
                    snackbarHostState.showSnackbar(uploadState.message ?: "导入失败")
                }
                onUploadStateConsumed()
            }
            else -> Unit
        }
    }

    Scaffold(
        bottomBar = {
            Column {
                // A 3dp strip fading from black at alpha 0x0A (about 4%) to transparent. It acts
                // as a soft top shadow for the bar, whose tonal elevation is zero.
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0x0A000000),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                // Zero tonal elevation keeps the container exactly at bottomNavBackground, with no
                // surface tint blended in.
                NavigationBar(
                    containerColor = AppVisualTokens.bottomNavBackground,
                    tonalElevation = 0.dp,
                ) {
                // All four items share the same colour set and always show labels. Each tab's
                // label doubles as its icon's content description, so the label text is what
                // accessibility services announce.
                NavigationBarItem(
                    selected = selectedTab == MainTab.HOME,
                    onClick = { onTabSelected(MainTab.HOME) },
                    icon = {
                        HomeTabIcon(MainTab.HOME.label)
                    },
                    label = { Text(MainTab.HOME.label) },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = navIndicator,
                        selectedIconColor = accent,
                        selectedTextColor = accent,
                        unselectedIconColor = navIdle,
                        unselectedTextColor = navIdle,
                    ),
                )
                // HISTORY is shown with the library icon.
                NavigationBarItem(
                    selected = selectedTab == MainTab.HISTORY,
                    onClick = { onTabSelected(MainTab.HISTORY) },
                    icon = {
                        LibraryTabIcon(MainTab.HISTORY.label)
                    },
                    label = { Text(MainTab.HISTORY.label) },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = navIndicator,
                        selectedIconColor = accent,
                        selectedTextColor = accent,
                        unselectedIconColor = navIdle,
                        unselectedTextColor = navIdle,
                    ),
                )
                // RESOURCES is shown with the featured icon.
                NavigationBarItem(
                    selected = selectedTab == MainTab.RESOURCES,
                    onClick = { onTabSelected(MainTab.RESOURCES) },
                    icon = {
                        FeaturedTabIcon(MainTab.RESOURCES.label)
                    },
                    label = { Text(MainTab.RESOURCES.label) },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = navIndicator,
                        selectedIconColor = accent,
                        selectedTextColor = accent,
                        unselectedIconColor = navIdle,
                        unselectedTextColor = navIdle,
                    ),
                )
                // ME comes last, so the bar order is HOME, HISTORY, RESOURCES, ME.
                NavigationBarItem(
                    selected = selectedTab == MainTab.ME,
                    onClick = { onTabSelected(MainTab.ME) },
                    icon = {
                        MeTabIcon(MainTab.ME.label)
                    },
                    label = { Text(MainTab.ME.label) },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = navIndicator,
                        selectedIconColor = accent,
                        selectedTextColor = accent,
                        unselectedIconColor = navIdle,
                        unselectedTextColor = navIdle,
                    ),
                )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppVisualTokens.pageBackground,
    ) { innerPadding ->
        // Only the home tab gets the callback that opens the upload sheet. Only the bottom inset
        // is applied (the tabs draw their own header under the status bar), so no tab content
        // lies under the bottom bar.
        Box(Modifier.padding(bottom = innerPadding.calculateBottomPadding())) {
            // Only the matching branch stays in composition. Switching tabs disposes anything the
            // previous tab's content kept with remember, unless that content stores it elsewhere.
            when (selectedTab) {
                MainTab.HOME -> homeContent { showUploadSheet = true }
                // The pending tag filter and its consume callback pass through unchanged. Clearing
                // the tag after use is left to the history content and the caller.
                MainTab.HISTORY -> historyContent(initialTagToFilter, onTagFilterConsumed)
                MainTab.RESOURCES -> resourcesContent()
                MainTab.ME -> meContent()
            }
        }
        // The sheet exists only while the flag is true. onDismissRequest (swipe down or scrim tap)
        // clears the flag, which removes the sheet from composition.
        if (showUploadSheet) {
            ModalBottomSheet(
                onDismissRequest = { showUploadSheet = false },
                sheetState = sheetState,
            ) {
                UploadSheetContent(
                    importRemainingSeconds = importRemainingSeconds,
                    isImportQuotaLoading = isImportQuotaLoading,
                    isMember = isMember,
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    studyRepo = studyRepo,
                    copyrightStore = store,
                    onLocalUpload = onLocalUpload,
                    showUploadSheet = showUploadSheetState,
                    hasBoundPhone = hasBoundPhone,
                    showBindPhoneGuideDialog = showBindPhoneGuideState,
                    showCopyrightDialogForLocal = showCopyrightDialogState,
                    onBaiduNetdiskUpload = onBaiduNetdiskUpload,
                )
            }
        }
        // Confirming hides the dialog and then calls onLocalUpload. Dismissing only hides it, so
        // local upload starts only after a confirm.
        if (showCopyrightDialogForLocal) {
            CopyrightDeclarationDialog(
                onConfirm = {
                    showCopyrightDialogForLocal = false
                    onLocalUpload()
                },
                onDismiss = {
                    showCopyrightDialogForLocal = false
                },
                store = store,
            )
        }
        // Both dismiss paths only hide the dialog. Only the confirm button hides it and also calls
        // onGoBindPhone.
        if (showBindPhoneGuideDialog) {
            AlertDialog(
                onDismissRequest = { showBindPhoneGuideDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showBindPhoneGuideDialog = false
                            onGoBindPhone()
                        },
                    ) { Text("去绑定手机") }
                },
                dismissButton = {
                    TextButton(onClick = { showBindPhoneGuideDialog = false }) { Text("取消") }
                },
                title = { Text("绑定手机号") },
                text = { Text("导入前请先绑定手机号。") },
            )
        }
    }
}

@Composable
internal fun UploadOptionsBottomSheet(
    importRemainingSeconds: Int?,
    isImportQuotaLoading: Boolean,
    isMember: Boolean?,
    onLocalUpload: () -> Unit,
    onBaiduNetdiskUpload: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "选择导入方式",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onDismiss) { Text("取消") }
        }
        Text(
            text = when {
                importRemainingSeconds != null ->
                    "剩余可导入时长：${formatImportRemainingSecondsDisplay(importRemainingSeconds)}"
                isImportQuotaLoading -> "剩余可导入时长：加载中…"
                else -> "剩余可导入时长：—"
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // isMember is passed as is, null included, so the null case is handled by
        // importSingleFileDurationHintLine. The line height is raised to 1.25 times the style's
        // own so wrapped lines get more spacing.
        Text(
            text = importSingleFileDurationHintLine(isMember),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.9f),
            lineHeight = MaterialTheme.typography.bodySmall.lineHeight * 1.25f,
        )
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Subtracts the single 24dp gap that spacedBy puts between the two tiles, then halves
            // the rest, so both tiles fill the row exactly. maxWidth is already inside the
            // column's 24dp side padding. On a 360dp-wide sheet: 360 − 48 = 312, then (312 − 24) /
            // 2 = 144dp per tile.
            val itemWidth = (maxWidth - 24.dp) / 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                UploadOptionItem(
                    modifier = Modifier.width(itemWidth),
                    icon = Icons.Filled.Folder,
                    label = "从本机导入",
                    subtitle = "选择视频/音频",
                    onClick = onLocalUpload,
                )
                // Second tile, placed to the right of the local-import tile.
                UploadOptionItem(
                    modifier = Modifier.width(itemWidth),
                    icon = Icons.Filled.Cloud,
                    label = "百度网盘导入",
                    subtitle = "从网盘选择",
                    onClick = onBaiduNetdiskUpload,
                )
            }
        }
        // Extra space under the tiles, on top of the column's 20dp bottom padding.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A clickable tile with a fixed height of 120dp. Its width comes only from the caller's modifier,
 * so it works with the computed itemWidth above.
 */
@Composable
private fun UploadOptionItem(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole tile one click target. The surfaceVariant colour
    // at 60% alpha lets the sheet background show through.
    Surface(
        onClick = onClick,
        modifier = modifier.height(120.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The icon is decorative (null content description), since the label and subtitle
            // texts below carry the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
            )
            // The subtitle uses the muted onSurfaceVariant colour, while the label keeps the
            // Surface's default content colour.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
