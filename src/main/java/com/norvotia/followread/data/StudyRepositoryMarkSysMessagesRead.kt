package com.norvotia.followread.data

import com.norvotia.followread.api.MarkSysMessageReadBody
import com.norvotia.followread.api.buildApiErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudyRepository.markSysMessagesRead(ids: List<Long>): Result<Unit> = withContext(Dispatchers.IO) {
    val r = runCatching {
        // An empty list sends no request yet still counts as success.
        if (ids.isEmpty()) return@runCatching
        val resp = api.markSysMessagesRead(body = MarkSysMessageReadBody(ids))
        if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "标记已读失败"))
        val b = resp.body() ?: error("Empty response")
        if (!b.isSuccess) error(b.message ?: "标记已读失败")
    }
    // Any success, including the empty case, resets the unread count to zero.
    if (r.isSuccess) {
        _sysMsgUnreadCount.value = 0
    }
    r
}
