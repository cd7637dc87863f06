/*
 * File-private set of five choices: repeat or advance segment, repeat or stop article.
 */
package com.norvotia.followread.ui.player

private enum class EndAction { NONE, REPEAT_SEGMENT, NEXT_SEGMENT, REPEAT_ARTICLE, STOP_ARTICLE }
