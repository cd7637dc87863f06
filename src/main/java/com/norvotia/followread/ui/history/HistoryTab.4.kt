package com.norvotia.followread.ui.history

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvotia.followread.api.models.Tag

@Composable
private fun SwipeRefreshContainer(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The factory runs only once, so the listener and ComposeView it creates read these holders to
    // reach the latest onRefresh and content.
    val currentContent by rememberUpdatedState(content)
    val currentOnRefresh by rememberUpdatedState(onRefresh)

    AndroidView(
        factory = { context ->
            SwipeRefreshLayout(context).apply {
                setOnRefreshListener {
                    currentOnRefresh()
                }
                addView(
                    ComposeView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setContent {
                            currentContent()
                        }
                    }
                )
            }
        },
        modifier = modifier,
        update = { swipeRefreshLayout ->
            swipeRefreshLayout.isRefreshing = refreshing
            (swipeRefreshLayout.getChildAt(0) as? ComposeView)?.setContent {
                currentContent()
            }
        }
    )
}

private fun isFunctionalTag(tag: Tag): Boolean {
    val category = (tag.category ?: "")
        .trim()
        .lowercase()
    val name = (tag.name ?: "")
        .trim()

    // The category decides first; only a blank or unlisted category falls through to matching
    // keywords in the name.
    if (category in setOf("level", "mode", "function", "feature", "skill")) {
        return true
    }
    if (category in setOf("type", "scene", "topic", "content")) {
        return false
    }
    if (name.isBlank()) {
        return false
    }
    return listOf("精读", "跟读", "配音", "知识点", "ai", "动画", "作业", "批改")
        .any { keyword -> name.contains(keyword, ignoreCase = true) }
}

/**
 * A value like "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD hh:mm". A value with no 'T' keeps its
 * first 10 characters, or gives null if shorter.
 */
private fun formatUploadTime(iso: String): String? {
    val trimmed = iso.trim()
    if (trimmed.isEmpty()) {
        return null
    }

    val tIndex = trimmed.indexOf('T')
    // A 'T' at index 0 is not treated as a separator.
    if (tIndex > 0) {
        val datePart = trimmed.substring(0, tIndex)
        val remainder = trimmed.substring(tIndex + 1)
        val timePart = remainder.take(5)
        return if (timePart.length == 5) {
            "$datePart $timePart"
        } else {
            datePart
        }
    }

    val datePart = trimmed.take(10)
    return if (datePart.length == 10) {
        datePart
    } else {
        null
    }
}
