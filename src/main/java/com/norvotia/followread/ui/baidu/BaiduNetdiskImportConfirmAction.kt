package com.norvotia.followread.ui.baidu

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.baidu.BaiduFileItem
import com.norvotia.followread.data.BaiduPanRepository
import com.norvotia.followread.data.BaiduPanTokenStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.upload.UploadViewModel

internal class BaiduNetdiskImportConfirmAction(
    private val showCopyrightDialog: MutableState<Boolean>,
    private val pendingImportItem: MutableState<BaiduFileItem?>,
    private val onNavigateToLibrary: () -> Unit,
    private val importScope: kotlinx.coroutines.CoroutineScope,
    private val appCtx: Context,
    private val appTokenStore: TokenStore,
    private val onImportFinished: () -> Unit,
    private val studyRepo: StudyRepository,
    private val repo: BaiduPanRepository,
    private val tokenStore: BaiduPanTokenStore,
    private val uploadVm: UploadViewModel,
) : () -> Unit {
/**
 * If no item is pending, the let block is skipped and nothing is imported. Clearing the slot after
 * the call means a repeated confirm finds null and cannot import the same file again.
 */
override fun invoke() { showCopyrightDialog.value = false; pendingImportItem.value?.let { runImport(onNavigateToLibrary, importScope, appCtx, appTokenStore, onImportFinished, studyRepo, repo, tokenStore, uploadVm, it) }; pendingImportItem.value = null }
}
