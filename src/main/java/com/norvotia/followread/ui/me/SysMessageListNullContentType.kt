package com.norvotia.followread.ui.me

private object SysMessageListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
