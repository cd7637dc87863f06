/*
 * Composes the right-hand actions of the top bar from the current uiState. A tag button is always
 * shown, and it opens the tag sheet seeded with the material's tags. A practice button appears
 * only when some segments are marked not proficient. A core-analysis button appears only for user
 * content. Each read of uiState.value happens during composition, so changes to the state
 * recompose these buttons.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.norvotia.followread.api.models.isUserContent

/** 顶栏右侧操作区（标签 + 练习 + 核心分析）。 */
internal class TopBarActions(
    private val onPracticeClick: () -> Unit,
    private val onEnterCoreAnalysis: () -> Unit,
    private val uiState: State<FollowReadUiState>,
    private val showTagSheet: MutableState<Boolean>,
    private val tagSheetSelectedNames: MutableState<List<String>>,
    private val tagSheetInput: MutableState<String>,
    private val tagSheetError: MutableState<String?>,
) {
    /** Called from a RowScope.() -> Unit slot with the receiver passed as the first parameter. */
    @Composable
    operator fun invoke(rowScope: RowScope) {
                // A null material yields an empty tag list, so the tag button still renders and
                // opens an empty selection.
                val tags = uiState.value.material?.tags ?: emptyList()
                // The open handler is built from this composition's tag list, so it seeds the
                // sheet with the tags shown on the label.
                TextButton(
                    onClick = ListenUnderstandScreenTagSheetOpen(
                        topBarTags = tags,
                        showTagSheet = showTagSheet,
                        tagSheetSelectedNames = tagSheetSelectedNames,
                        tagSheetInput = tagSheetInput,
                        tagSheetError = tagSheetError,
                    ),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    content = { ListenUnderstandScreenTagSheetLabel(tags) },
                )
                // Counts segments flagged isNotProficient. For example, five segments with two
                // flagged gives a count of 2, which is shown on the button label.
                val notProficientCount = uiState.value.segments.count { it.isNotProficient }
                // With zero flagged segments the practice button is omitted rather than disabled.
                if (notProficientCount > 0) {
                    TextButton(
                        onClick = onPracticeClick,
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        content = { ListenUnderstandScreenNotProficientLabel(notProficientCount) },
                    )
                }
                // 用户内容 → 进入核心语块分析按钮
                if (uiState.value.material?.isUserContent() == true) {
                    // Shown only when isUserContent returns true. A null material makes the safe
                    // call yield null, which fails the == true check and hides the button.
                    TextButton(
                        onClick = onEnterCoreAnalysis,
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        content = { EnterCoreAnalysisLabel() },
                    )
                }
    }
}

/**
 * Fixed label text for the core-analysis button.
 */
@Composable
private fun EnterCoreAnalysisLabel() {
    Text("核心语块")
}
