package com.norvotia.followread.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

/** 本地正文页：顶栏 + 可滚动的纯文本。 */
@Composable
fun LegalDocScreen(
    title: String,
    content: String,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(title = title, onBack = onBack)
        },
        containerColor = AppVisualTokens.pageBackground,
    ) { padding ->
        SelectionContainer(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppVisualTokens.pageBackground)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppVisualTokens.screenHorizontalPadding,
                    vertical = AppVisualTokens.screenVerticalPadding,
                )
        ) {
            Text(
                text = content,
                color = AppVisualTokens.body,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
