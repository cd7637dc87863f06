package com.norvotia.followread.ui.auth

import com.norvotia.followread.api.models.User

/**
 * Login state shared by the whole graph. [authChecking] stays true until the entry check has
 * decided between Login and Main. [isLoading]/[error] belong to user actions (login, save, bind);
 * [isUserLoading]/[userLoadError] belong to loading the current user.
 */
data class AuthUiState(
    val authChecking: Boolean = true,
    val isLoggedIn: Boolean = false,
    val user: User? = null,
    val isUserLoading: Boolean = false,
    val userLoadError: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
