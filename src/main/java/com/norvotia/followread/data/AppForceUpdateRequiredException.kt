/*
 * IllegalStateException signalling that the current app version is too old to continue.
 */
package com.norvotia.followread.data

class AppForceUpdateRequiredException(
    override val message: String = "当前版本过低，请更新后继续使用",
) : IllegalStateException(message)
