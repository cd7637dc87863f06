package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.auth.AuthUiState

@Suppress("unused")
private class SaveButtonContent(
    private val authState: State<AuthUiState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // While a request is loading, a small spinner sits before the label. It is tinted
        // onPrimary to match text on a primary background.
        if (authState.value.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            // The gap separates the spinner from the label and is absent when not loading.
            Spacer(Modifier.width(8.dp))
        }
        Text("保存")
    }
}
