/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.norvotia.followread.ui.me

internal object SysMessageListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
