/*
 * Supplies a navigation transition lambda that disables the enter animation by always returning
 * EnterTransition.None.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

internal val NoEnterTransition:
    AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
    {
        EnterTransition.None
    }
