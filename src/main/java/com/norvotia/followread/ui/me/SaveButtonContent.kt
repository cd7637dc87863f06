/*
 * Draws the label of a save button, with a small spinner and a gap before it while the auth state
 * reports loading.
 */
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

@Composable
fun RowScope.SaveButtonContent(state: State<AuthUiState>) {
    // Because state.value is read during composition, this content recomposes whenever the auth
    // state changes.
    if (state.value.isLoading) {
        CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("保存")
}
