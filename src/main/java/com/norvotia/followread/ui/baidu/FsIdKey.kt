/*
 * Maps each file item to its fsId, for use as a list key.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/** 列表 key：百度网盘的文件唯一标识 fsId */
private object FsIdKey : (BaiduFileItem) -> Any {
    override fun invoke(item: BaiduFileItem): Any = item.fsId
}
