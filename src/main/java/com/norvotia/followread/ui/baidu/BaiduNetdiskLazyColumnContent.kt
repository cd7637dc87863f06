/*
 * Fills a lazy list with one row per item in the current UI state, keyed by fsId so rows keep
 * their identity as the list changes. Each row reads import status from that state and gets two
 * actions. One enters a directory through the view model. The other starts an import and shares
 * the pending-item and dialog states with the confirm and dismiss actions.
 */
package com.norvotia.followread.ui.baidu

import android.content.Context

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.baidu.BaiduFileItem
import com.norvotia.followread.data.BaiduPanRepository
import com.norvotia.followread.data.BaiduPanTokenStore
import com.norvotia.followread.data.CopyrightDeclarationStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.upload.UploadViewModel

import kotlinx.coroutines.launch

internal class BaiduNetdiskLazyColumnContent(
    private val state: androidx.compose.runtime.State<BaiduNetdiskUiState>,
    private val vm: BaiduNetdiskViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val copyrightStore: CopyrightDeclarationStore,
    private val onNavigateToLibrary: () -> Unit,
    private val importScope: kotlinx.coroutines.CoroutineScope,
    private val appCtx: Context,
    private val appTokenStore: TokenStore,
    private val onImportFinished: () -> Unit,
    private val studyRepo: StudyRepository,
    private val repo: BaiduPanRepository,
    private val tokenStore: BaiduPanTokenStore,
    private val uploadVm: UploadViewModel,
    private val pendingImportItem: MutableState<BaiduFileItem?>,
    private val showCopyrightDialog: MutableState<Boolean>,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
/**
 * Only the row whose fsId equals importingFsId is marked as importing, but importLocked is true
 * for every row while any import runs. Progress percent and stage text go to each row unchanged.
 * The fsId keys must be unique, since Compose rejects duplicate keys in a lazy list.
 */
override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) { lazyColumn.items(state.value.items, key = { it.fsId }) { item ->
                BaiduFileItemRow(
                    item = item,
                    isImporting = state.value.importingFsId == item.fsId,
                    importProgressPercent = state.value.importProgress,
                    importStageText = state.value.importStageText,
                    importLocked = state.value.importingFsId != null,
                    onOpen = EnterDirAction(item, vm),
                    onImport = ImportItemAction(item, scope, state, snackbar, copyrightStore, onNavigateToLibrary, importScope, appCtx, appTokenStore, onImportFinished, studyRepo, repo, tokenStore, uploadVm, pendingImportItem, showCopyrightDialog),
                )
            } }
}
