/*
 * Asks the auth view model to refresh the user when invoked.
 */
package com.norvotia.followread.navigation

import com.norvotia.followread.ui.auth.AuthViewModel

internal class RefreshAuthUser(private val authVm: AuthViewModel) : () -> Unit {
    override fun invoke() { authVm.refreshUser() }
}
