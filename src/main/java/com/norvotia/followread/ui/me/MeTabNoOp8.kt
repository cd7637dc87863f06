/*
 * Remembers an empty lambda, so recompositions keep the same do-nothing instance.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun meTabNoOp8(): () -> Unit = remember { {} }
