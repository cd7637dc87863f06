/*
 * Builds the History tab's lazy list as a function over LazyListScope, so an instance can be
 * passed wherever list content is expected. Each call reads the import session and history state,
 * may add one import progress row, then adds one swipe-to-delete row per filtered material, and
 * ends with a caption. Delete, menu and tag-editing state live in MutableState holders passed in
 * by the caller, and rows write into those holders.
 */
package com.norvotia.followread.ui.history

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.norvotia.followread.importsession.MaterialImportSession

/**
 * History list：可选 import 占位行（processing/waiting，failed 时不显示）+ filteredItems + 底部 caption。
 */
internal class HistoryTabLazyColumnContent(
    private val importSession: androidx.compose.runtime.State<MaterialImportSession.UiState>,
    private val uiState: androidx.compose.runtime.State<HistoryUiState>,
    private val showDeleteConfirm: androidx.compose.runtime.MutableState<String?>,
    private val view: View,
    private val onRetryImport: (token: String, filePath: String) -> Unit,
    private val viewModel: HistoryViewModel,
    private val context: Context,
    private val onMaterialClick: (materialPublicId: String, initialItemPublicId: Int?) -> Unit,
    private val editingTagsFor: androidx.compose.runtime.MutableState<String?>,
    private val selectedNames: androidx.compose.runtime.MutableState<List<String>>,
    private val tagInput: androidx.compose.runtime.MutableState<String>,
    private val showMenuFor: androidx.compose.runtime.MutableState<String?>,
    private val captionTextColor: Long,
) : (LazyListScope) -> Unit {
    /**
     * Reads each State's value on every call, so rebuilding the list always uses the current
     * import and filter state.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        val impSession = importSession.value
        val importActPid = impSession.activePublicId
        // True only when the active import's material already has its own row in the filtered
        // list. The condition below then avoids adding a separate placeholder for it.
        val importMaterialVisible =
            importActPid != null &&
                importActPid.isNotBlank() &&
                uiState.value.filteredItems.any { it.publicId == importActPid }
        // With no failure recorded, the placeholder shows in two cases: no active id, a client
        // message and no server message; or an active id whose material is filtered out, with
        // either message set. Example: activePublicId "m1", no "m1" in filteredItems, a server
        // message set, so the row is shown.
        if (
            impSession.failedPublicId == null &&
            (
                (importActPid.isNullOrBlank() && impSession.clientMessage != null && impSession.serverProcessingMessage == null) ||
                    (
                        !importMaterialVisible &&
                            !importActPid.isNullOrBlank() &&
                            (impSession.clientMessage != null || impSession.serverProcessingMessage != null)
                        )
                )
        ) {
            // The fixed key keeps this row's identity stable while it stays in the list.
            lazyColumn.item(key = "import_placeholder_row") {
                ImportPlaceholderRow(session = importSession.value)
            }
        }
        // Each key is publicId, or id when publicId is null. Keys must be unique within the list,
        // or Compose throws.
        lazyColumn.items(
            uiState.value.filteredItems,
            key = { it.publicId ?: it.id },
        ) { item ->
            SwipeToDeleteHistoryItem(
                material = item,
                onDeleteRequest = remember { { publicId: String -> showDeleteConfirm.value = publicId } },
                onSwipeActionConfirmed = { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) },
                content = {
                    HistoryItemContent(
                        item = item,
                        onRetryImport = onRetryImport,
                        importSession = importSession,
                        viewModel = viewModel,
                        context = context,
                        onMaterialClick = onMaterialClick,
                        editingTagsFor = editingTagsFor,
                        selectedNames = selectedNames,
                        tagInput = tagInput,
                        showMenuFor = showMenuFor
                    )
                },
            )
        }
        // The caption is always emitted last, even when filteredItems is empty.
        lazyColumn.item {
            HistoryCaption(
                captionTextColor = captionTextColor,
                uiState = uiState,
                viewModel = viewModel,
            )
        }
    }
}
