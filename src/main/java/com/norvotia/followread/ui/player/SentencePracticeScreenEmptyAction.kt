/*
 * Declares a private function that takes no parameters and does nothing.
 */
package com.norvotia.followread.ui.player

private fun SentencePracticeScreenEmptyAction() {}
