/*
 * Provides a shared zero-argument predicate whose invocation always returns false.
 */
package com.norvotia.followread.ui.player

private object AlwaysFalse : () -> Boolean { override fun invoke() = false }
