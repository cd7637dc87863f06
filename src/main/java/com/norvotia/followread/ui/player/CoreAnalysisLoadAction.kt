/*
 * Starts a coroutine in the given scope to fetch one material's core analysis, and writes the
 * loading flag, error and result into Compose states that the caller owns; because it is a () ->
 * Unit, it can be passed straight in as a load or retry callback.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the core analysis for the material and publishes it into the given states.
internal class CoreAnalysisLoadAction(
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val materialPublicId: String,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<CoreAnalysisResponse?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isLoading.value = true
            // Clearing the error lets a retry hide the last failure, but data is never cleared, so
            // a failed reload keeps the earlier result on screen.
            error.value = null
            val result = studyRepo.getCoreAnalysis(materialPublicId)
            result.fold(
                onSuccess = {
                    data.value = it
                    isLoading.value = false
                },
                onFailure = {
                    error.value = it.message ?: "\u83b7\u53d6\u7cbe\u8bfb\u5206\u6790\u5931\u8d25"
                    isLoading.value = false
                }
            )
        }
    }
}
