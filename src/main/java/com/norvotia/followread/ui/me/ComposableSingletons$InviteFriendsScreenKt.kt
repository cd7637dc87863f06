package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the invite friends screen.
internal object `ComposableSingletons$InviteFriendsScreenKt` {
    /**
     * Each val is built once, so every use shares one lambda instance instead of a new one per
     * call.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { with(ComposableSingletonsInviteFriendsScreenKt1) { invoke() } }
    internal val lambda_2: @Composable RowScope.() -> Unit = { with(ComposableSingletonsInviteFriendsScreenKt2) { invoke() } }
    /**
     * lambda_3 to lambda_5 map in order to copy-code, copy-link and share.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = { with(ComposableSingletonsInviteFriendsScreenKt3) { invoke() } }
    internal val lambda_4: @Composable RowScope.() -> Unit = { with(ComposableSingletonsInviteFriendsScreenKt4) { invoke() } }
    internal val lambda_5: @Composable RowScope.() -> Unit = { with(ComposableSingletonsInviteFriendsScreenKt5) { invoke() } }
}
