package com.norvotia.followread.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norvotia.followread.data.AppForceUpdateRequiredException
import com.norvotia.followread.data.CopyrightDeclarationStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.appupdate.AppUpdateDialogCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 导入选项底部内容：校验当前导入任务与导入额度/绑手机后选择本地或百度网盘导入。*/
@Composable
internal fun UploadSheetContent(
    importRemainingSeconds: Int?,
    isImportQuotaLoading: Boolean,
    isMember: Boolean?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    studyRepo: StudyRepository,
    copyrightStore: CopyrightDeclarationStore,
    onLocalUpload: () -> Unit,
    showUploadSheet: MutableState<Boolean>,
    hasBoundPhone: Boolean,
    showBindPhoneGuideDialog: MutableState<Boolean>,
    showCopyrightDialogForLocal: MutableState<Boolean>,
    onBaiduNetdiskUpload: () -> Unit,
) {
    UploadOptionsBottomSheet(
        importRemainingSeconds = importRemainingSeconds,
        isMember = isMember,
        isImportQuotaLoading = isImportQuotaLoading,
        onLocalUpload = {
            scope.launch {
                // Checked before the repository call so a second import cannot start while one is
                // running. The sheet closes before showSnackbar because that call suspends until
                // the snackbar is dismissed.
                if (MaterialImportSession.state.value.isImportingOrProcessing) {
                    showUploadSheet.value = false
                    snackbarHostState.showSnackbar("当前已有导入任务处理中，请等待完成后再导入下一条")
                    return@launch
                }
                val checkResult = studyRepo.checkCanAddMaterial()
                // Closed only after the suspending check returns, so the sheet stays visible while
                // it runs; every outcome below leaves it closed.
                showUploadSheet.value = false
                // The agreement is asked for only until the store records it once.
                checkResult.fold(
                    onSuccess = {
                        if (copyrightStore.hasAgreedOnce()) onLocalUpload()
                        else showCopyrightDialogForLocal.value = true
                    },
                    onFailure = { e ->
                        if (e is AppForceUpdateRequiredException) {
                            AppUpdateDialogCenter.requestForceUpdateDialog()
                            // Returns from the whole coroutine, so a force-update failure shows
                            // neither the bind guide nor a snackbar.
                            return@launch
                        }
                        if (!hasBoundPhone) {
                            showBindPhoneGuideDialog.value = true
                        } else {
                            // The fallback text is shown only when the exception carries no
                            // message.
                            snackbarHostState.showSnackbar(e.message ?: "当前无法导入更多素材")
                        }
                    }
                )
            }
        },
        onBaiduNetdiskUpload = {
            scope.launch {
                if (MaterialImportSession.state.value.isImportingOrProcessing) {
                    showUploadSheet.value = false
                    snackbarHostState.showSnackbar("当前已有导入任务处理中，请等待完成后再导入下一条")
                    return@launch
                }
                val checkResult = studyRepo.checkCanAddMaterial()
                showUploadSheet.value = false
                checkResult.fold(
                    onSuccess = {
                        onBaiduNetdiskUpload()
                    },
                    onFailure = { e ->
                        if (e is AppForceUpdateRequiredException) {
                            AppUpdateDialogCenter.requestForceUpdateDialog()
                            return@launch
                        }
                        if (!hasBoundPhone) {
                            showBindPhoneGuideDialog.value = true
                        } else {
                            snackbarHostState.showSnackbar(e.message ?: "当前无法导入更多素材")
                        }
                    }
                )
            }
        },
        onDismiss = remember { { showUploadSheet.value = false } }
    )
}
