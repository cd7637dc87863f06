/*
 * Builds the material library tab: a pull-to-refresh list of materials filtered by tag chips, plus
 * a tag-editing sheet, a delete confirmation dialog and a per-item action menu. HistoryTab reads
 * HistoryViewModel.uiState and the import state held by MaterialImportSession. It keeps the sheet
 * and dialog state itself and hands it down through HistoryListContent, which wraps each value and
 * setter pair in a ForwardingState for the list body. Each row is drawn by HistoryItem, which
 * derives progress bars, failure banners and retry buttons from the session and from the
 * material's own import fields. User actions go back to the view model as loads, filter changes,
 * tag updates, downloads and deletions.
 */
package com.norvotia.followread.ui.history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Tag
import com.norvotia.followread.importsession.ImportFlowLog
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.components.AppAlertDialogTitle
import com.norvotia.followread.ui.components.PrimaryHeaderPage
import com.norvotia.followread.ui.material.MaterialItemThumbnail
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Root of the tab. Data flows down from the view model and the import session. The menu target,
 * delete target, tag-sheet target, tag input and working tag selection live here, so the sheets
 * drawn after the list can read them. Their setters are passed down so that rows can open those
 * sheets. The menu's actions clear showMenuFor as they set the next target, so the menu hands over
 * to the tag sheet or the delete dialog rather than staying open beneath it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryTab(
    viewModel: HistoryViewModel,
    onMaterialClick: (publicId: String, contentType: Int) -> Unit,
    onDelete: (publicId: String) -> Unit,
    initialFilterTag: String? = null,
    onFilterTagConsumed: () -> Unit = {},
    onRetryImport: ((publicId: String, url: String) -> Unit)? = null
) {
    // Used for the Toasts below and passed down to the list content.
    val context = LocalContext.current
    val view = LocalView.current
    // collectAsState recomposes the tab on every new HistoryUiState the view model emits.
    val uiState by viewModel.uiState.collectAsState()
    // Read from MaterialImportSession itself rather than from the view model, so this tab follows
    // whatever import that object is tracking.
    val importSession by MaterialImportSession.state.collectAsState()
    // Reloads the list when an import gets a public id, so the server's row for it can appear.
    // Because the effect is keyed on the id, a null or blank id does nothing, and the same id
    // reported again does not restart the effect or reload twice.
    LaunchedEffect(importSession.activePublicId) {
        if (!importSession.activePublicId.isNullOrBlank()) {
            ImportFlowLog.d("HistoryTab LaunchedEffect(activePublicId) → loadMaterials pid=${importSession.activePublicId}")
            viewModel.loadMaterials()
        }
    }

    // Keyed on Unit, so the collector starts once and runs until the tab leaves composition. Each
    // message from the view model becomes a short Toast.
    LaunchedEffect(Unit) {
        viewModel.messageEvents.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // Diagnostics only. Whenever any key changes, it recomputes whether an import placeholder
    // would be shown and logs that together with the list sizes and session messages. Nothing in
    // this block changes UI state.
    LaunchedEffect(
        importSession.activePublicId,
        importSession.clientMessage,
        importSession.serverProcessingMessage,
        importSession.failedPublicId,
        importSession.titleHint,
        uiState.selectedTag,
        uiState.items,
        uiState.filteredItems
    ) {
        val activePid = importSession.activePublicId
        // inItems searches the whole list, while inFiltered searches only the rows that pass the
        // current tag filter. An import can therefore be in items but hidden by the filter.
        val inItems = !activePid.isNullOrBlank() && uiState.items.any { it.publicId == activePid }
        val inFiltered = !activePid.isNullOrBlank() && uiState.filteredItems.any { it.publicId == activePid }
        // Import started locally but no public id has been assigned yet
        val isClientOnlyPending = activePid.isNullOrBlank()
            && importSession.clientMessage != null
            && importSession.serverProcessingMessage == null
        // The import has a public id, but no visible row carries it yet, while the client or the
        // server still reports progress.
        val isPendingWithoutRow = !activePid.isNullOrBlank()
            && !inFiltered
            && (importSession.clientMessage != null || importSession.serverProcessingMessage != null)
        // A failed import never counts as pending. Example: activePid null, clientMessage set,
        // serverProcessingMessage null and failedPublicId null make isClientOnlyPending true, so
        // showPlaceholder is true.
        val showPlaceholder =
            importSession.failedPublicId == null && (isClientOnlyPending || isPendingWithoutRow)
        ImportFlowLog.d(
            "HistoryTab ui activePid=$activePid inItems=$inItems inFiltered=$inFiltered selectedTag=${uiState.selectedTag} " +
                "items=${uiState.items.size} filtered=${uiState.filteredItems.size} " +
                "clientMsg=${importSession.clientMessage} serverMsg=${importSession.serverProcessingMessage} " +
                "failed=${importSession.failedPublicId} showPlaceholder=$showPlaceholder"
        )
    }

    // Applies a filter tag handed in by the caller and then reports it consumed, so the caller can
    // clear it. Because the effect is keyed on the tag, the same non-null tag passed again without
    // a null in between does not filter a second time.
    LaunchedEffect(initialFilterTag) {
        if (initialFilterTag != null) {
            viewModel.filterByTag(initialFilterTag)
            onFilterTagConsumed.invoke()
        }
    }

    // Each of these String? values holds the public id of the material whose dialog or sheet is
    // open; null means closed.
    var showDeleteConfirm by remember { mutableStateOf<String?>(null) }
    var showMenuFor by remember { mutableStateOf<String?>(null) }
    var editingTagsFor by remember { mutableStateOf<String?>(null) }
    // Text of the new-tag field in the tag sheet.
    var tagInput by remember { mutableStateOf("") }
    // Working selection in the tag sheet. It is seeded from the material's tags when the sheet
    // opens and is sent to the view model only by the save button.
    var selectedNames by remember { mutableStateOf<List<String>>(emptyList()) }
    // Message shown under the tag field. Typing in the field clears it.
    var tagError by remember { mutableStateOf<String?>(null) }

    // Limits that only this sheet enforces: at most three tags on one material, and at most twenty
    // tags in total, counting existing tags plus the new names selected here.
    val maxPerMaterial = 3
    val maxUserTags = 20
    // Chip labels for the two built-in filters. They also appear in reservedNames.
    val filterAll = "全部"
    val filterUntagged = "无标签"
    // The filter labels and filter keys cannot be used as tag names, so a tag cannot clash with the
    // "all" or "untagged" filter.
    val reservedNames = setOf(filterAll, filterUntagged, "all", "none")
    // The chosen names that are no tag yet; each would create one, so they count against the total.
    fun newSelectedCount() = selectedNames.count { n -> uiState.tags.none { it.name == n } }

    // Theme colors from AppVisualTokens, passed down to the filter chips and the list content.
    val primary = AppVisualTokens.primary
    val primaryLight = AppVisualTokens.primaryLight
    val border = AppVisualTokens.border
    val heading = AppVisualTokens.heading
    val body = AppVisualTokens.body
    val caption = AppVisualTokens.caption
    val surfaceCardBg = AppVisualTokens.cardBackground
    val unselectedChipText = AppVisualTokens.chipUnselectedText
    // True from a pull-to-refresh until the view model reports that loading has stopped.
    // SwipeRefreshContainer mirrors it as the platform spinner.
    var refreshing by remember { mutableStateOf(false) }
    // Scroll position of the material list, kept here so it survives recomposition of the list
    // content.
    val listState = rememberLazyListState()

    // Ends the refresh as soon as isLoading is false. The effect is also keyed on items and
    // refreshing, so it checks again when new data arrives or when a refresh starts.
    LaunchedEffect(uiState.isLoading, uiState.items, refreshing) {
        if (refreshing && !uiState.isLoading) {
            refreshing = false
            ImportFlowLog.d("HistoryTab refresh finished")
        }
    }

    PrimaryHeaderPage(title = "素材库") {
        SwipeRefreshContainer(
            refreshing = refreshing,
            onRefresh = {
                if (!refreshing) {
                    // The guard above drops repeated swipes while a refresh runs. Tags are
                    // reloaded along with the materials, so new tag names reach the filter chips.
                    refreshing = true
                    ImportFlowLog.d("HistoryTab refresh triggered")
                    viewModel.loadTags()
                    viewModel.loadMaterials()
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // Gets the current values together with their setters, so rows can open the menu, the
            // tag sheet and the delete dialog that this function draws.
            HistoryListContent(
                listState = listState,
                border = border,
                primary = primary,
                surfaceCardBg = surfaceCardBg,
                unselectedChipText = unselectedChipText,
                uiState = uiState,
                viewModel = viewModel,
                importSession = importSession,
                onMaterialClick = onMaterialClick,
                onRetryImport = onRetryImport,
                context = context,
                view = view,
                showDeleteConfirm = showDeleteConfirm,
                setShowDeleteConfirm = { showDeleteConfirm = it },
                showMenuFor = showMenuFor,
                setShowMenuFor = { showMenuFor = it },
                editingTagsFor = editingTagsFor,
                setEditingTagsFor = { editingTagsFor = it },
                tagInput = tagInput,
                setTagInput = { tagInput = it },
                selectedNames = selectedNames,
                setSelectedNames = { selectedNames = it },
                caption = caption
            )
        }
    }

    // The tag sheet is shown only while editingTagsFor holds an id. Dismissing it closes the sheet
    // without sending anything to the view model.
    editingTagsFor?.let { pid ->
        ModalBottomSheet(
            onDismissRequest = { editingTagsFor = null },
            shape = RoundedCornerShape(
                topStart = AppVisualTokens.topSheetRadius,
                topEnd = AppVisualTokens.topSheetRadius
            ),
            containerColor = AppVisualTokens.cardBackground,
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                AppAlertDialogTitle("编辑标签")
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "可多选，用于筛选与归类。输入新标签名按回车添加。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip for each known tag. A tap toggles the name in the working selection
                    // without any limit check, so the selection can grow past three here; only the
                    // first three are sent on save.
                    uiState.tags.forEach { tag ->
                        val selected = selectedNames.contains(tag.name)
                        FilterChip(
                            selected = selected,
                            onClick = {
                                selectedNames = if (selected) {
                                    selectedNames - tag.name
                                } else {
                                    selectedNames + tag.name
                                }
                            },
                            label = {
                                Text(text = tag.name)
                            }
                        )
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(99.dp),
                    color = AppVisualTokens.primaryLight,
                    tonalElevation = 0.dp
                ) {
                    // Typing clears an earlier error. Pressing the keyboard's Done action checks
                    // the trimmed name against the rules below, in order, and adds it to the
                    // selection if it passes.
                    BasicTextField(
                        value = tagInput,
                        onValueChange = {
                            tagInput = it
                            tagError = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            val name = tagInput.trim()
                            when {
                                // A blank entry is ignored and leaves the field as it is.
                                name.isEmpty() -> {}
                                // A name that is already selected only clears the field, so no
                                // duplicate is added.
                                name in selectedNames -> {
                                    tagInput = ""
                                }
                                // Reserved names are refused before either limit is checked.
                                name in reservedNames -> {
                                    tagError = "该名称不可用作标签"
                                }
                                // Counts the whole selection, existing tags included, so with
                                // three names selected even an existing tag name is refused.
                                selectedNames.size >= maxPerMaterial -> {
                                    tagError = "每个素材最多 $maxPerMaterial 个标签"
                                }
                                // Only a name that does not exist yet counts against the total,
                                // together with the new names already selected. With 20 tags,
                                // retyping an existing name still works, but a new name is refused.
                                uiState.tags.none { it.name == name } &&
                                    uiState.tags.size + newSelectedCount() >= maxUserTags -> {
                                    // Example: 18 existing tags and one new name already selected
                                    // give 18 + 1 = 19, so one more new name is accepted. After
                                    // that, 18 + 2 = 20 refuses the next new name.
                                    tagError = "标签总数最多 $maxUserTags 个"
                                }
                                else -> {
                                    // A new name is appended here but gets no chip in the row
                                    // above until it appears in uiState.tags.
                                    selectedNames = selectedNames + name
                                    tagInput = ""
                                    tagError = null
                                }
                            }
                        })
                    )
                }

                // The error line appears only while tagError is set.
                tagError?.let { msg ->
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only closes the sheet. The selection is reseeded the next time the
                    // sheet opens from the menu or from a row.
                    TextButton(onClick = { editingTagsFor = null }) {
                        Text(text = "取消", color = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Save also takes any text still in the field, without needing Done, and then
                    // sends the selection for this material. The sheet closes at once, without
                    // waiting for the update's outcome.
                    TextButton(onClick = {
                        val currentTag = tagInput.trim()
                        if (currentTag.isNotEmpty()) {
                            val isNewTag = uiState.tags.none { it.name == currentTag }
                            // Only the reserved-name check and the total-tag check run here. The
                            // per-material limit is applied by take below.
                            if (currentTag in reservedNames || (isNewTag && uiState.tags.size + newSelectedCount() >= maxUserTags)) {
                                // A name that fails those checks but is already selected passes,
                                // since distinct makes the merge a no-op for it.
                                if (currentTag !in selectedNames) {
                                    tagError = "该标签不可用或标签总数已达上限"
                                    return@TextButton
                                }
                            }
                            // Example: selection [a, b, c] plus field text d gives [a, b, c, d],
                            // and take(3) keeps [a, b, c]. The typed d is dropped without an
                            // error.
                            val merged = selectedNames + currentTag
                            // Trims, drops empty names and removes duplicates before truncating,
                            // so duplicates do not use up the three slots.
                            selectedNames = merged.map { it.trim() }
                                .filter { it.isNotEmpty() }
                                .distinct()
                                .take(maxPerMaterial)
                            tagInput = ""
                        }
                        viewModel.updateTags(materialPublicId = pid, names = selectedNames.take(maxPerMaterial))
                        editingTagsFor = null
                        tagError = null
                    }) {
                        Text(text = "保存", color = primary)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    // The confirmation dialog shows while showDeleteConfirm holds an id. Dismissing it or pressing
    // cancel only clears that id.
    showDeleteConfirm?.let { pid ->
        Dialog(onDismissRequest = { showDeleteConfirm = null }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(modifier = Modifier.padding(16.dp)) {
                    AppAlertDialogTitle("删除素材")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "删除后将移除本地保存的文件与进度，且无法恢复。确定删除？",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TextButton(onClick = { showDeleteConfirm = null }) {
                            Text(text = "取消", color = MaterialTheme.colorScheme.onSurface)
                        }
                        // onDelete is called first, the dialog state is cleared, and then the view
                        // model deletes the local data for the same id.
                        TextButton(
                            onClick = {
                                onDelete(pid)
                                showDeleteConfirm = null
                                viewModel.deleteLocal(pid)
                            }
                        ) {
                            Text(text = "删除", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // The material is looked up in all items, not only the filtered ones. If no row matches, the
    // tag sheet opens with an empty selection.
    showMenuFor?.let { pid ->
        val targetMaterial = uiState.items.find { it.publicId == pid }

        ModalBottomSheet(onDismissRequest = { showMenuFor = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                // Seeds the tag sheet from the material's current tags and resets the input and
                // the error. It then closes the menu, so the tag sheet takes its place.
                TextButton(
                    onClick = {
                        editingTagsFor = pid
                        selectedNames = targetMaterial?.tags?.map { it.name } ?: emptyList()
                        tagInput = ""
                        tagError = null
                        showMenuFor = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "编辑标签", color = MaterialTheme.colorScheme.onSurface)
                }
                // Keeps the media on the phone for offline play; the menu stays open to show progress.
                TextButton(
                    onClick = { viewModel.downloadToLocal(pid) },
                    enabled = pid !in uiState.localMaterialPublicIds && pid !in uiState.downloadingMaterialPublicIds,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The label follows the same two sets that disable the button. If an id is in
                    // both sets, the local label wins because it is checked first.
                    Text(
                        text = when (pid) {
                            in uiState.localMaterialPublicIds -> "已下载到本地"
                            in uiState.downloadingMaterialPublicIds -> "下载中…"
                            else -> "下载到本地"
                        },
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // Deletion goes through the confirmation dialog, and the menu closes as the dialog
                // opens.
                TextButton(
                    onClick = {
                        showDeleteConfirm = pid
                        showMenuFor = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "删除", color = MaterialTheme.colorScheme.error)
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

// Swipe-to-delete row for a history item: it tracks the drag offset,
// reveals a delete action behind the row, and calls back on delete.
@Composable
internal fun SwipeToDeleteHistoryItem(
    material: Material,
    onDeleteRequest: (String) -> Unit,
    onSwipeActionConfirmed: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // Rows without a usable public id skip the swipe layer, since there is no id to hand to
    // onDeleteRequest.
    val publicId = material.publicId
    // Items without a public id cannot be deleted, so only the content is shown.
    if (publicId.isNullOrBlank()) {
        content()
        return
    }
    // The drag callbacks are plain lambdas, while snapTo and animateTo suspend, so every offset
    // change is launched in this scope.
    val scope = rememberCoroutineScope()
    // Keyed on the public id, so the offset and the feedback flag reset when this slot shows a
    // different material.
    val offsetX = remember(publicId) { Animatable(0f) }
    val deleteActionWidth = 92.dp
    val density = LocalDensity.current
    // Example: at a density of 3, the 92 dp action is 276 px wide, and the threshold at 45 percent
    // is 124.2 px.
    val deleteActionWidthPx = with(density) { deleteActionWidth.toPx() }
    val deleteTriggerThresholdPx = deleteActionWidthPx * 0.45f
    // Runs from 0 when closed to 1 when fully open, and sets the alpha of the delete surface, icon
    // and label so the action fades in as the row slides. Example: offset −138 px with a 276 px
    // action gives 0.5.
    val offsetProgress = ((-offsetX.value) / deleteActionWidthPx).coerceIn(0f, 1f)
    // Makes onSwipeActionConfirmed fire once per crossing of the threshold instead of on every
    // drag event past it.
    var hasTriggeredFeedback by remember(publicId) { mutableStateOf(false) }
    val danger = AppVisualTokens.danger
    val cardBackground = AppVisualTokens.cardBackground

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Background layer sized to the row. The delete action sits at its right edge, under the
        // content, and shows as the content moves left.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Tapping the action passes the public id to onDeleteRequest. The offset is not reset
            // here.
            Surface(
                modifier = Modifier
                    .width(deleteActionWidth)
                    .fillMaxHeight()
                    .clickable { onDeleteRequest(publicId) },
                color = danger.copy(alpha = offsetProgress),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 16.dp,
                    bottomStart = 0.dp,
                    bottomEnd = 16.dp
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "删除",
                        tint = cardBackground.copy(alpha = offsetProgress)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "删除",
                        color = cardBackground.copy(alpha = offsetProgress),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // Foreground layer, moved by offsetX and listening for horizontal drags. The pointerInput
        // key restarts the detector when the public id changes.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(publicId) {
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // Clamped so the row slides left by at most the action width and
                                // never moves right of its resting place. Example: offset −250 px
                                // plus a drag of −50 px with a 276 px action gives −276.
                                val nextValue = (offsetX.value + dragAmount)
                                    .coerceIn(-deleteActionWidthPx, 0f)
                                offsetX.snapTo(nextValue)
                                // Crossing the threshold leftward fires the callback once. Moving
                                // back to its right re-arms the flag, so each new crossing fires
                                // again.
                                if (nextValue <= -deleteTriggerThresholdPx && !hasTriggeredFeedback) {
                                    hasTriggeredFeedback = true
                                    onSwipeActionConfirmed()
                                } else if (nextValue > -deleteTriggerThresholdPx) {
                                    hasTriggeredFeedback = false
                                }
                            }
                        },
                        onDragEnd = {
                            scope.launch {
                                // On release, the row settles fully open if it is at or past the
                                // threshold, otherwise closed. Example: an open row at −276 px
                                // dragged 100 px right stops at −176, which is still past −124.2,
                                // so it opens again.
                                val target = if (offsetX.value <= -deleteTriggerThresholdPx) {
                                    -deleteActionWidthPx
                                } else {
                                    0f
                                }
                                offsetX.animateTo(target, tween(180))
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag always closes the row.
                                offsetX.animateTo(0f, tween(180))
                            }
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/*
 * Draws a single material card with its thumbnail, title, import and failure
 * states, retry and tag controls, and upload time.
 */
@Composable
private fun HistoryItem(
    material: Material,
    importSession: MaterialImportSession.UiState,
    isImportPlaceholder: Boolean = false,
    onRetryImport: (String) -> Unit,
    onCommit: () -> Unit,
    onEditTags: () -> Unit,
    onMoreClick: () -> Unit
) {
    val brandDeep = AppVisualTokens.primary
    val cardBg = AppVisualTokens.cardBackground
    val cardBorder = AppVisualTokens.border
    val titleColor = AppVisualTokens.heading
    val bodyColor = AppVisualTokens.body
    val mutedColor = AppVisualTokens.caption
    val successDeep = AppVisualTokens.success
    val warningDeep = AppVisualTokens.warning
    // Every import check below compares this id with the session. A null or blank id never
    // matches, except through isImportPlaceholder.
    val mid = material.publicId
    // The row shows live session progress when it is the placeholder or when it is the session's
    // active or failed import.
    val importingUi =
        isImportPlaceholder || (
            !mid.isNullOrBlank() && (
                mid == importSession.activePublicId || mid == importSession.failedPublicId
            )
        )

    // The session recorded a failure for this very row.
    val localFailed = !mid.isNullOrBlank() && importSession.failedPublicId == mid
    // The server reports that the active import failed, and the material marks it as worth
    // retrying.
    val serverRetrySoft =
        !mid.isNullOrBlank() &&
            mid == importSession.activePublicId &&
            material.importStatus == "failed" &&
            material.retryRecommended == true

    // The failure banner never appears on the placeholder, which has no real material to retry.
    val showInlineFailureBanner =
        !isImportPlaceholder && (serverRetrySoft || localFailed)

    val showRetryImport =
        !mid.isNullOrBlank() &&
            !isImportPlaceholder &&
            (serverRetrySoft || localFailed)

    val detailFromMaterial =
        material.importErrorMessage?.trim()?.takeIf { it.isNotEmpty() }
    // A local failure shows the session's failedMessage; a server failure shows the material's
    // importErrorMessage. Blank text becomes null, so no empty detail is drawn.
    val detailMsg =
        when {
            localFailed -> importSession.failedMessage?.trim()?.takeIf { it.isNotEmpty() }
            serverRetrySoft -> detailFromMaterial
            else -> null
        }

    // The placeholder card does not react to taps, since it has no material to open.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isImportPlaceholder) Modifier
                else Modifier.clickable { onCommit() }
            ),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = cardBg,
        border = BorderStroke(1.dp, cardBorder),
        shadowElevation = AppVisualTokens.cardShadowElevation,
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(AppVisualTokens.iconContainerRadius),
                color = brandDeep,
                tonalElevation = 0.dp
            ) {
                // The 56 dp square behind the thumbnail is filled with the brand color.
                materialIconContent(material)
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = material.title,
                            color = titleColor,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // Status badges are drawn only for rows that the session is not already
                        // reporting on, so a live import does not also show a static badge.
                        if (!importingUi) {
                            when (material.importStatus) {
                                "importing" -> {
                                    Spacer(Modifier.width(8.dp))
                                    Surface(
                                        shape = RoundedCornerShape(999.dp),
                                        color = successDeep.copy(alpha = 0.14f),
                                    ) {
                                        importingBadgeContent(successDeep)
                                    }
                                }

                                "failed" ->
                                    if (!showInlineFailureBanner &&
                                        (serverRetrySoft || localFailed)
                                    ) {
                                        Spacer(Modifier.width(8.dp))
                                        Surface(
                                            shape = RoundedCornerShape(999.dp),
                                            color = warningDeep.copy(alpha = 0.14f),
                                        ) {
                                            failedBadgeContent(warningDeep)
                                        }
                                    }
                            }
                        }
                    }
                    // The placeholder gets an empty box of the same size in place of the menu
                    // button, so the title keeps the same width.
                    if (!isImportPlaceholder) {
                        IconButton(
                            onClick = onMoreClick,
                            modifier = Modifier.size(28.dp)
                        ) {
                            moreIconContent(mutedColor)
                        }
                    } else {
                        Spacer(Modifier.size(28.dp))
                    }
                }

                // Picks one status line by priority. Example: an importing row with both a server
                // and a client message shows the server one; a row outside the session whose
                // status is importing shows the generic processing text.
                val topProgressMsg =
                    when {
                        importingUi && importSession.serverProcessingMessage != null ->
                            importSession.serverProcessingMessage
                        importingUi && importSession.clientMessage != null ->
                            importSession.clientMessage
                        // When the failure banner is drawn it carries the failure, so no separate
                        // line repeats it.
                        showInlineFailureBanner -> null
                        importSession.failedPublicId == mid ->
                            importSession.failedMessage?.trim()?.takeIf { it.isNotBlank() }
                        material.importStatus == "importing" && !importingUi ->
                            "处理中…"
                        else -> null
                    }

                // At most one bar is drawn, since the branches form an else-if chain. It is
                // indeterminate while the server is processing, determinate from clientProgress in
                // the client phase, and indeterminate when the client reports only a message.
                if (importingUi && importSession.serverProcessingMessage != null) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                } else if (importingUi && importSession.clientProgress != null &&
                    importSession.serverProcessingMessage == null
                ) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = importSession.clientProgress!!,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                } else if (importingUi && importSession.clientMessage != null &&
                    importSession.clientProgress == null &&
                    importSession.serverProcessingMessage == null
                ) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = successDeep,
                        trackColor = successDeep.copy(alpha = 0.2f),
                    )
                }
                // Long session messages are cut to three lines.
                if (topProgressMsg != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = topProgressMsg,
                        color = bodyColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (showInlineFailureBanner) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = warningDeep.copy(alpha = 0.12f),
                        ) {
                            failureBannerIconContent(warningDeep)
                        }
                        // The detail text is added only when there is something to say; otherwise
                        // the banner shows the icon alone.
                        if (!detailMsg.isNullOrBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = detailMsg,
                                color = mutedColor,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    // The null check lets mid be used as a String. showRetryImport already
                    // requires it to be non-blank.
                    if (showRetryImport && mid != null) {
                        // Remembered per callback and id, so the click handler is rebuilt only
                        // when one of them changes.
                        val onRetry = remember(onRetryImport, mid) {
                            retryImportAction(onRetryImport, mid)
                        }
                        TextButton(
                            onClick = onRetry,
                            contentPadding = PaddingValues(0.dp, 0.dp),
                        ) {
                            retryButtonLabel(brandDeep)
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))
                // The placeholder has no tags, duration or upload time yet, so one hint line
                // stands in for all of them.
                if (isImportPlaceholder) {
                    Text(
                        text = "上传完成后显示时长、句数与标签",
                        color = mutedColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Tapping the tag area opens the tag editor, just like the add-tag button
                        // does for an untagged row.
                        if (!material.tags.isNullOrEmpty()) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { onEditTags() },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                val firstTag = material.tags.firstOrNull()
                                // Only the first tag is drawn as a chip, colored by whether
                                // isFunctionalTag classes it as functional.
                                firstTag?.let { tag ->
                                    val functional = isFunctionalTag(tag)
                                    Surface(
                                        shape = RoundedCornerShape(AppVisualTokens.inlineTagRadius),
                                        color = if (functional) {
                                            AppVisualTokens.tagFunctionalBg
                                        } else {
                                            AppVisualTokens.tagContentBg
                                        },
                                    ) {
                                        tagLabel(
                                            tag = tag,
                                            color = if (functional) {
                                                AppVisualTokens.tagFunctionalText
                                            } else {
                                                AppVisualTokens.tagContentText
                                            },
                                        )
                                    }
                                }
                                // The remaining tags collapse into a count. Example: four tags
                                // show the first one followed by +3.
                                if (material.tags.size > 1) {
                                    Surface(
                                        shape = RoundedCornerShape(AppVisualTokens.inlineTagRadius),
                                        color = AppVisualTokens.tagContentBg,
                                    ) {
                                        tagCountLabel(material.tags.size - 1)
                                    }
                                }
                            }
                        } else {
                            TextButton(
                                onClick = onEditTags,
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(0.dp, 0.dp)
                            ) {
                                addTagLabel(brandDeep)
                            }
                        }
                        // The minimum width keeps the duration and upload column from being
                        // squeezed by the weighted tag area.
                        Column(
                            modifier = Modifier.widthIn(min = 120.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            // Minutes come from integer division and seconds from the remainder.
                            // Example: a durationSec of 125 gives 约 2 分 5 秒.
                            Text(
                                text = "共 ${material.segmentCount} 句 · 约 ${material.durationSec / 60} 分 ${material.durationSec % 60} 秒",
                                color = mutedColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The upload line is left out when createdAt is null or when
                            // formatUploadTime returns null for it.
                            material.createdAt?.let { isoTimestamp ->
                                formatUploadTime(isoTimestamp)?.let { uploadedAt ->
                                    Text(
                                        text = "上传于 $uploadedAt",
                                        color = mutedColor,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hosts Compose content inside a platform SwipeRefreshLayout, so the pull gesture and spinner come
 * from that view while the list stays in Compose.
 */
@Composable
private fun SwipeRefreshContainer(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Because of these holders, the listener and the content installed once in the factory always
    // call the latest lambdas passed in.
    val currentContent by rememberUpdatedState(content)
    val currentOnRefresh by rememberUpdatedState(onRefresh)

    // The factory runs once and builds the layout with a single ComposeView child. update runs on
    // recomposition: it copies refreshing into the view's spinner and sets the content of the
    // child at index 0 again.
    AndroidView(
        factory = { context ->
            SwipeRefreshLayout(context).apply {
                setOnRefreshListener {
                    currentOnRefresh()
                }
                addView(
                    ComposeView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setContent {
                            currentContent()
                        }
                    }
                )
            }
        },
        modifier = modifier,
        update = { swipeRefreshLayout ->
            swipeRefreshLayout.isRefreshing = refreshing
            (swipeRefreshLayout.getChildAt(0) as? ComposeView)?.setContent {
                currentContent()
            }
        }
    )
}

/**
 * Chooses the chip colors. The category decides first, compared after trimming and lowercasing;
 * only an unknown or missing category falls through to a keyword search in the name. Example:
 * category " Level" gives true; category "topic" gives false whatever the name is; no category
 * with a name containing "AI" matches "ai", ignoring case, and gives true.
 */
private fun isFunctionalTag(tag: Tag): Boolean {
    // A null category or name is treated as an empty string, which matches neither set and reaches
    // the keyword search.
    val category = (tag.category ?: "")
        .trim()
        .lowercase()
    val name = (tag.name ?: "")
        .trim()

    if (category in setOf("level", "mode", "function", "feature", "skill")) {
        return true
    }
    if (category in setOf("type", "scene", "topic", "content")) {
        return false
    }
    // A blank name cannot contain any keyword, so it returns false early.
    if (name.isBlank()) {
        return false
    }
    return listOf("精读", "跟读", "配音", "知识点", "ai", "动画", "作业", "批改")
        .any { keyword -> name.contains(keyword, ignoreCase = true) }
}

/**
 * Formats by slicing the text, not by parsing a timestamp. It keeps the part before the first 'T'
 * and the first five characters after it, joined by a space. Example: "abcT1234" returns only
 * "abc", because the time part has fewer than five characters.
 */
private fun formatUploadTime(iso: String): String? {
    val trimmed = iso.trim()
    if (trimmed.isEmpty()) {
        return null
    }

    val tIndex = trimmed.indexOf('T')
    // Requiring an index above 0 sends a string that starts with T to the ten-character rule
    // below.
    if (tIndex > 0) {
        val datePart = trimmed.substring(0, tIndex)
        val remainder = trimmed.substring(tIndex + 1)
        val timePart = remainder.take(5)
        return if (timePart.length == 5) {
            "$datePart $timePart"
        } else {
            datePart
        }
    }

    // Without a usable T, the first ten characters are kept. A shorter string returns null, which
    // hides the upload line.
    val datePart = trimmed.take(10)
    return if (datePart.length == 10) {
        datePart
    } else {
        null
    }
}

/**
 * Tag filter chips ("全部", "无标签", then the user's tags) above the material list. The list body
 * is HistoryTabLazyColumnContent, which takes State objects, so the value and setter pairs are
 * wrapped here.
 */
@Composable
private fun HistoryListContent(
    listState: LazyListState,
    border: Color,
    primary: Color,
    surfaceCardBg: Color,
    unselectedChipText: Color,
    uiState: HistoryUiState,
    viewModel: HistoryViewModel,
    importSession: MaterialImportSession.UiState,
    onMaterialClick: (publicId: String, contentType: Int) -> Unit,
    onRetryImport: ((publicId: String, url: String) -> Unit)?,
    context: Context,
    view: View,
    showDeleteConfirm: String?,
    setShowDeleteConfirm: (String?) -> Unit,
    showMenuFor: String?,
    setShowMenuFor: (String?) -> Unit,
    editingTagsFor: String?,
    setEditingTagsFor: (String?) -> Unit,
    tagInput: String,
    setTagInput: (String) -> Unit,
    selectedNames: List<String>,
    setSelectedNames: (List<String>) -> Unit,
    caption: Color,
) {
    // Each holder is one State object kept across recompositions whose value is updated to the
    // latest argument, so the list content built below reads current data through it.
    val uiStateHolder = rememberUpdatedState(uiState)
    val importSessionHolder = rememberUpdatedState(importSession)
    Column(modifier = Modifier.fillMaxSize()) {
        // The chip row scrolls sideways on its own, independent of the list below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The view model filters by the keys "all" and "none"; user tags filter by name.
            val filters = listOf("all" to "全部", "none" to "无标签") + uiState.tags.map { it.name to it.name }
            // A chip is selected when its key equals uiState.selectedTag. Built-in filters use the
            // keys "all" and "none"; user tags use their name as the key.
            filters.forEach { (key, label) ->
                val selected = uiState.selectedTag == key
                // The selected chip is filled with the primary color and uses the card background
                // color for its label.
                FilterChip(
                    selected = selected,
                    onClick = { viewModel.filterByTag(key) },
                    label = { Text(text = label) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = surfaceCardBg,
                        labelColor = unselectedChipText,
                        selectedContainerColor = primary,
                        selectedLabelColor = surfaceCardBg
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selected,
                        borderColor = border
                    )
                )
            }
        }
        // The list body comes from HistoryTabLazyColumnContent. Retry falls back to
        // viewModel.retryMaterialImport with only the public id when no callback was given. A null
        // Int from the row click becomes 0. The caption color is passed as an ARGB Long.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(AppVisualTokens.listItemSpacing),
            content = HistoryTabLazyColumnContent(
                importSession = importSessionHolder,
                uiState = uiStateHolder,
                showDeleteConfirm = ForwardingState(showDeleteConfirm, setShowDeleteConfirm),
                view = view,
                onRetryImport = onRetryImport ?: { publicId, _ -> viewModel.retryMaterialImport(publicId) },
                viewModel = viewModel,
                context = context,
                onMaterialClick = { publicId, durationSec -> onMaterialClick(publicId, durationSec ?: 0) },
                editingTagsFor = ForwardingState(editingTagsFor, setEditingTagsFor),
                selectedNames = ForwardingState(selectedNames, setSelectedNames),
                tagInput = ForwardingState(tagInput, setTagInput),
                showMenuFor = ForwardingState(showMenuFor, setShowMenuFor),
                captionTextColor = caption.toArgb().toLong()
            )
        )
    }
}

/** A MutableState view of a value held by the caller, whose writes go to the caller's setter. */
private class ForwardingState<T>(
    private val current: T,
    private val setter: (T) -> Unit,
) : MutableState<T> {
    /**
     * Reads return the value captured when the object was built, not what the setter later stores.
     * HistoryListContent builds new objects on each recomposition, which is how later reads see
     * the new value.
     */
    override var value: T
        get() = current
        set(value) = setter(value)

    /**
     * Destructuring yields the captured value and the caller's setter, as it does for an ordinary
     * MutableState.
     */
    override fun component1(): T = current

    override fun component2(): (T) -> Unit = setter
}

/** Card for an import that has no row in the list yet: the title hint with the session's progress. */
@Composable
internal fun ImportPlaceholderRow(session: MaterialImportSession.UiState) {
    // Builds a Material from the session: id 0, the active public id (which may be null), the
    // title hint or a fixed fallback title, and zero duration and counts. Setting
    // isImportPlaceholder hides the menu, tags, retry button and card click, so none of the empty
    // callbacks is ever invoked.
    HistoryItem(
        material = Material(
            id = 0L,
            publicId = session.activePublicId,
            title = session.titleHint?.takeIf { it.isNotBlank() } ?: "正在导入素材",
            fileType = "",
            durationSec = 0,
            segmentCount = 0
        ),
        importSession = session,
        isImportPlaceholder = true,
        onRetryImport = {},
        onCommit = {},
        onEditTags = {},
        onMoreClick = {}
    )
}

@Composable
internal fun HistoryItemContent(
    item: Material,
    onRetryImport: (publicId: String, title: String) -> Unit,
    importSession: State<MaterialImportSession.UiState>,
    viewModel: HistoryViewModel,
    context: Context,
    onMaterialClick: (publicId: String, durationSec: Int?) -> Unit,
    editingTagsFor: MutableState<String?>,
    selectedNames: MutableState<List<String>>,
    tagInput: MutableState<String>,
    showMenuFor: MutableState<String?>,
) {
    // Reading importSession.value here makes this row recompose when the session changes. Retry
    // binds the item's title as the second argument. A card tap opens the material only when it
    // has a public id.
    HistoryItem(
        material = item,
        importSession = importSession.value,
        onRetryImport = { publicId -> onRetryImport(publicId, item.title) },
        onCommit = { item.publicId?.let { onMaterialClick(it, item.durationSec) } },
        onEditTags = {
            // Same seeding as the "编辑标签" menu entry.
            editingTagsFor.value = item.publicId
            selectedNames.value = item.tags?.map { it.name } ?: emptyList()
            tagInput.value = ""
        },
        onMoreClick = { showMenuFor.value = item.publicId }
    )
}

/** Last list item: a spinner while loading, "加载更多" while the server has more, else the end note. */
@Composable
internal fun HistoryCaption(
    captionTextColor: Long,
    uiState: State<HistoryUiState>,
    viewModel: HistoryViewModel,
) {
    // The branches are checked in order. The spinner wins while loading; an empty filtered list
    // shows the empty note even when hasMore is true; loading more is offered only for a non-empty
    // list.
    val state = uiState.value
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        when {
            state.isLoading || state.isLoadingMore -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
            state.filteredItems.isEmpty() -> Text(
                text = "暂无素材",
                color = Color(captionTextColor),
                style = MaterialTheme.typography.bodySmall
            )
            // loadMore is called only on tap; this item does not start paging when it scrolls into
            // view.
            state.hasMore -> TextButton(onClick = { viewModel.loadMore() }) {
                Text(text = "加载更多", color = Color(captionTextColor))
            }
            else -> Text(
                text = "共 ${state.filteredItems.size} 个素材，没有更多了",
                color = Color(captionTextColor),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun materialIconContent(material: Material) {
    // MaterialItemThumbnail returns a composable function, which is invoked here at once.
    MaterialItemThumbnail(material)()
}

@Composable
private fun importingBadgeContent(color: Color) {
    Text(
        text = "导入中",
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

@Composable
private fun failedBadgeContent(color: Color) {
    Text(
        text = "导入失败",
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

@Composable
private fun moreIconContent(color: Color) {
    // The content description gives screen readers a label for the icon-only menu button.
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "更多",
        tint = color
    )
}

@Composable
private fun failureBannerIconContent(color: Color) {
    // Small warning icon at the start of the failure banner, padded inside its tinted box.
    Icon(
        imageVector = Icons.Filled.Warning,
        contentDescription = "导入失败",
        tint = color,
        modifier = Modifier
            .padding(4.dp)
            .size(16.dp)
    )
}

/**
 * Captures the id, so the returned handler retries that row. HistoryItem remembers the result per
 * callback and id.
 */
private fun retryImportAction(onRetryImport: (String) -> Unit, publicId: String): () -> Unit =
    { onRetryImport(publicId) }

@Composable
private fun retryButtonLabel(color: Color) {
    Text(
        text = "重试导入",
        color = color,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
private fun tagLabel(tag: Tag, color: Color) {
    Text(
        text = tag.name,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

@Composable
private fun tagCountLabel(extraCount: Int) {
    Text(
        text = "+$extraCount",
        color = AppVisualTokens.tagContentText,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

@Composable
private fun addTagLabel(color: Color) {
    Text(
        text = "+ 添加标签",
        color = color,
        style = MaterialTheme.typography.bodySmall
    )
}
