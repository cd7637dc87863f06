package com.norvotia.followread.ui.material

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda lives in an object, so it is created once and every use shares one instance.
 */
internal object ComposableSingletonsMaterialListScreen {
    // Trailing spacer item at the end of the material list
    internal val lambda1: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(240.dp))
    }
}
