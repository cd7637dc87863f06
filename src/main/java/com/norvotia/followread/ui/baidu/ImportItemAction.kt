package com.norvotia.followread.ui.baidu

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norvotia.followread.api.baidu.BaiduFileItem
import com.norvotia.followread.data.BaiduPanRepository
import com.norvotia.followread.data.BaiduPanTokenStore
import com.norvotia.followread.data.CopyrightDeclarationStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.upload.UploadViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点击某项进行导入 */
internal class ImportItemAction(
    private val item: BaiduFileItem,
    private val scope: CoroutineScope,
    private val uiState: State<BaiduNetdiskUiState>,
    private val snackbar: SnackbarHostState,
    private val copyrightStore: CopyrightDeclarationStore,
    private val onNavigateToLibrary: () -> Unit,
    private val importScope: CoroutineScope,
    private val appCtx: Context,
    private val appTokenStore: TokenStore,
    private val onImportFinished: () -> Unit,
    private val studyRepo: StudyRepository,
    private val repo: BaiduPanRepository,
    private val tokenStore: BaiduPanTokenStore,
    private val uploadVm: UploadViewModel,
    private val pendingImportItemState: MutableState<BaiduFileItem?>,
    private val showCopyrightDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only blocks when a different fsId is importing. When importingFsId is null, or equals
        // this item's fsId, the tap proceeds.
        if (uiState.value.importingFsId != null && uiState.value.importingFsId != item.fsId) {
            // showSnackbar suspends, so it is launched rather than called directly. The early
            // return means no import or dialog happens.
            scope.launch { snackbar.showSnackbar("当前已有一个文件在转存，请稍后再试") }
            return
        }
        scope.launch {
            if (copyrightStore.hasAgreedOnce()) {
                runImport(onNavigateToLibrary, importScope, appCtx, appTokenStore, onImportFinished, studyRepo, repo, tokenStore, uploadVm, item)
            } else {
                // Keeps the item for later, since no import starts on this path.
                pendingImportItemState.value = item
                showCopyrightDialogState.value = true
            }
        }
    }
}
