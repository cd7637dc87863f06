/*
 * No-argument callback that asks the auth view model to reload the current user.
 */
package com.norvotia.followread.navigation

import com.norvotia.followread.ui.auth.AuthViewModel

internal class RefreshUserAction(
    private val authVm: AuthViewModel,
) : Function0<Unit> {
    override fun invoke() {
        authVm.refreshUser()
    }
}
