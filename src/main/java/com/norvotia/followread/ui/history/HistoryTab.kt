package com.norvotia.followread.ui.history

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norvotia.followread.importsession.ImportFlowLog
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.components.AppAlertDialogTitle
import com.norvotia.followread.ui.components.PrimaryHeaderPage
import com.norvotia.followread.ui.theme.AppVisualTokens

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
    val context = LocalContext.current
    val view = LocalView.current
    val uiState by viewModel.uiState.collectAsState()
    val importSession by MaterialImportSession.state.collectAsState()
    // Reload the list whenever an import gets a non-blank public id, so its row can appear. A null
    // or blank id skips the reload.
    LaunchedEffect(importSession.activePublicId) {
        if (!importSession.activePublicId.isNullOrBlank()) {
            ImportFlowLog.d("HistoryTab LaunchedEffect(activePublicId) → loadMaterials pid=${importSession.activePublicId}")
            viewModel.loadMaterials()
        }
    }

    // Keyed on Unit so the collector starts once and lives as long as this composable. Each
    // message becomes a short toast.
    LaunchedEffect(Unit) {
        viewModel.messageEvents.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // This effect only logs. Its keys make it log again whenever any import-session field, the tag
    // filter or either list changes.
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
        val inItems = !activePid.isNullOrBlank() && uiState.items.any { it.publicId == activePid }
        val inFiltered = !activePid.isNullOrBlank() && uiState.filteredItems.any { it.publicId == activePid }
        // Import started locally but no public id has been assigned yet
        val isClientOnlyPending = activePid.isNullOrBlank()
            && importSession.clientMessage != null
            && importSession.serverProcessingMessage == null
        // The import has an id, but its row is not in the filtered list yet. This happens when the
        // list has not reloaded, or when the selected tag hides the row.
        val isPendingWithoutRow = !activePid.isNullOrBlank()
            && !inFiltered
            && (importSession.clientMessage != null || importSession.serverProcessingMessage != null)
        // A failed import rules out the placeholder, even while a client or server message is
        // still set.
        val showPlaceholder =
            importSession.failedPublicId == null && (isClientOnlyPending || isPendingWithoutRow)
        ImportFlowLog.d(
            "HistoryTab ui activePid=$activePid inItems=$inItems inFiltered=$inFiltered selectedTag=${uiState.selectedTag} " +
                "items=${uiState.items.size} filtered=${uiState.filteredItems.size} " +
                "clientMsg=${importSession.clientMessage} serverMsg=${importSession.serverProcessingMessage} " +
                "failed=${importSession.failedPublicId} showPlaceholder=$showPlaceholder"
        )
    }

    // Apply an incoming tag filter once, then let the caller clear it so it is not applied again.
    // Null means no filter was requested.
    LaunchedEffect(initialFilterTag) {
        if (initialFilterTag != null) {
            viewModel.filterByTag(initialFilterTag)
            onFilterTagConsumed.invoke()
        }
    }

    var showDeleteConfirm by remember { mutableStateOf<String?>(null) }
    var showMenuFor by remember { mutableStateOf<String?>(null) }
    var editingTagsFor by remember { mutableStateOf<String?>(null) }
    var tagInput by remember { mutableStateOf("") }
    var selectedNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var tagError by remember { mutableStateOf<String?>(null) }

    // Limits for the tag editor: 3 tags per material and 20 tags in total.
    val maxPerMaterial = 3
    val maxUserTags = 20
    val filterAll = "全部"
    val filterUntagged = "无标签"
    // The two filter labels cannot be used as tag names, so a tag cannot clash with the "all" or
    // "untagged" filter.
    val reservedNames = setOf(filterAll, filterUntagged)

    val primary = AppVisualTokens.primary
    val primaryLight = AppVisualTokens.primaryLight
    val border = AppVisualTokens.border
    val heading = AppVisualTokens.heading
    val body = AppVisualTokens.body
    val caption = AppVisualTokens.caption
    val surfaceCardBg = AppVisualTokens.cardBackground
    val unselectedChipText = AppVisualTokens.chipUnselectedText
    var refreshing by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Clear the refresh indicator once loading is done. Because refreshing is a key, the effect
    // also runs right after a refresh starts. If isLoading is not yet true at that moment, the
    // indicator clears at once.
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
                    refreshing = true
                    ImportFlowLog.d("HistoryTab refresh triggered")
                    viewModel.loadTags()
                    viewModel.loadMaterials()
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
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

    // The editor sheet is shown while editingTagsFor holds a public id. That id is the material
    // whose tags get saved.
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
                    // Chips list only tags that already exist. A new name added from the text
                    // field is selected but gets no chip until the tags reload.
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
                                // The order of checks matters. Empty input does nothing. A name
                                // that is already selected just clears the field. Reserved names
                                // are rejected next. The per-material cap is checked before the
                                // total cap.
                                name.isEmpty() -> {}
                                name in selectedNames -> {
                                    tagInput = ""
                                }
                                name in reservedNames -> {
                                    tagError = "该名称不可用作标签"
                                }
                                selectedNames.size >= maxPerMaterial -> {
                                    tagError = "每个素材最多 $maxPerMaterial 个标签"
                                }
                                // Only a name that does not exist yet counts against the total.
                                // With 20 tags, retyping an existing name still works, but a new
                                // name is refused.
                                uiState.tags.none { it.name == name } && uiState.tags.size >= maxUserTags -> {
                                    tagError = "标签总数最多 $maxUserTags 个"
                                }
                                else -> {
                                    selectedNames = selectedNames + name
                                    tagInput = ""
                                    tagError = null
                                }
                            }
                        })
                    )
                }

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
                    TextButton(onClick = { editingTagsFor = null }) {
                        Text(text = "取消", color = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Save also commits text still in the field, so pressing Save without Enter
                    // keeps what was typed.
                    TextButton(onClick = {
                        val currentTag = tagInput.trim()
                        if (currentTag.isNotEmpty()) {
                            val isNewTag = uiState.tags.none { it.name == currentTag }
                            // A reserved name, or a new name once the total is full, blocks
                            // saving. The exception is a name that is already selected, which adds
                            // nothing.
                            if (currentTag in reservedNames || (isNewTag && uiState.tags.size >= maxUserTags)) {
                                if (currentTag !in selectedNames) {
                                    tagError = "该标签不可用或标签总数已达上限"
                                    return@TextButton
                                }
                            }
                            // Here the per-material cap is enforced by truncation, with no error.
                            // For example, [a, b, c] plus "d" is saved as [a, b, c]. Trimming and
                            // distinct() also drop blanks and duplicates.
                            val merged = selectedNames + currentTag
                            selectedNames = merged.map { it.trim() }
                                .filter { it.isNotEmpty() }
                                .distinct()
                                .take(maxPerMaterial)
                            tagInput = ""
                        }
                        viewModel.updateMaterialTags(publicId = pid, tagNames = selectedNames.take(maxPerMaterial))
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

    // The confirm dialog is tied to a single public id. Dismissing it deletes nothing.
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
                        // Both the caller's onDelete and the view model's delete run for the same
                        // id, and the dialog closes between them.
                        TextButton(
                            onClick = {
                                onDelete(pid)
                                showDeleteConfirm = null
                                viewModel.deleteMaterial(pid)
                            }
                        ) {
                            Text(text = "删除", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // The material may no longer be in the list. Then targetMaterial is null and the editor starts
    // with no tags selected.
    showMenuFor?.let { pid ->
        val targetMaterial = uiState.items.find { it.publicId == pid }

        ModalBottomSheet(onDismissRequest = { showMenuFor = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                // Seed the editor from the material's current tags and reset the input and error,
                // so nothing carries over from an earlier edit. The menu closes as the editor
                // opens.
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
                // Deleting goes through the confirm dialog rather than deleting right away.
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
