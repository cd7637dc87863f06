/*
 * Keeps the Baidu netdisk browser's state in one StateFlow, changed only through copy updates.
 * loadDir cancels any earlier listing and fills items with sorted folders, then allowed media
 * files. enterDir and goUp keep a dirStack of visited directories, so going back follows entry
 * order. Callers set the import fields through the marking and progress methods; nothing here runs
 * an import.
 */
package com.norvotia.followread.ui.baidu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.data.BaiduPanRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BaiduNetdiskViewModel(
    private val repo: BaiduPanRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(BaiduNetdiskUiState())
    val uiState: StateFlow<BaiduNetdiskUiState> = _uiState.asStateFlow()

    /**
     * Kept so that a new loadDir cancels the previous listing; otherwise a slower earlier response
     * could overwrite the newer directory's items.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            val hasToken = repo.hasToken()
            _uiState.update { it.copy(hasToken = hasToken) }
        }
    }

    fun refreshTokenState() {
        viewModelScope.launch {
            val hasToken = repo.hasToken()
            _uiState.update { it.copy(hasToken = hasToken) }
        }
    }

    /**
     * Sets hasToken without asking the repository again, then lists the root.
     */
    fun onTokenSaved() {
        _uiState.update { it.copy(hasToken = true, error = null) }
        loadDir("/")
    }

    fun loadDir(dir: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null, currentDir = dir) }
            repo.listDir(dir)
                .onSuccess { all ->
                    val dirItems = all.filter { it.isDirectory() }.sortedBy { it.serverFilename }
                    val fileItems = all
                        .filter { it.isVideoOrAudio() && it.hasAllowedExtension() }
                        .sortedBy { it.serverFilename }
                    _uiState.update {
                        it.copy(items = dirItems + fileItems, loading = false)
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(loading = false, error = e.message ?: "加载失败") }
                }
        }
    }

    /**
     * The directory being left is pushed onto dirStack, one entry per call, so that goUp can
     * return to it.
     */
    fun enterDir(dirPath: String) {
        _uiState.update {
            it.copy(
                currentDir = dirPath,
                dirStack = it.dirStack + it.currentDir
            )
        }
        loadDir(dirPath)
    }

    fun goUp() {
        val stack = _uiState.value.dirStack
        // At the top level the stack is empty and nothing changes.
        if (stack.isEmpty()) return
        val parent = stack.last()
        _uiState.update {
            it.copy(currentDir = parent, dirStack = it.dirStack.dropLast(1))
        }
        loadDir(parent)
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun markImporting(fsId: Long) {
        _uiState.update {
            it.copy(
                importingFsId = fsId,
                importProgress = 0f,
                importStageText = "正在下载…",
                error = null
            )
        }
    }

    fun clearImporting() {
        _uiState.update {
            it.copy(importingFsId = null, importProgress = null, importStageText = null)
        }
    }

    fun updateProgress(value: Float?) {
        // For example, 1.3 becomes 1.0 and -0.2 becomes 0.0; null clears the progress.
        _uiState.update { it.copy(importProgress = value?.coerceIn(0f, 1f)) }
    }

    fun updateImportStage(text: String) {
        _uiState.update { it.copy(importStageText = text) }
    }
}
