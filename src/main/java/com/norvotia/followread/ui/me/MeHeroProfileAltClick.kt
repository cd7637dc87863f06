/*
 * Remembers one click handler per set of inputs; it opens the profile when logged in and login
 * otherwise.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun meHeroProfileAltClick(isLoggedIn: Boolean, onProfileClick: () -> Unit, onLoginClick: () -> Unit): () -> Unit =
    remember(isLoggedIn, onProfileClick, onLoginClick) { { if (isLoggedIn) onProfileClick() else onLoginClick() } }
