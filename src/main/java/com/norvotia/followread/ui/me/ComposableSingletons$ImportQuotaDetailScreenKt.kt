package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the import quota detail screen.
internal object `ComposableSingletons$ImportQuotaDetailScreenKt` {
    /**
     * lambda_1 needs a RowScope receiver, and lambda_2 and lambda_3 need LazyItemScope, so they
     * only fit lazy-list item slots.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { with(ComposableSingletonsImportQuotaDetailScreenKt1) { invoke() } }
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = { with(ComposableSingletonsImportQuotaDetailScreenKt2) { invoke() } }
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = { with(ComposableSingletonsImportQuotaDetailScreenKt3) { invoke() } }
}
