package com.norvotia.followread.ui.main

/** 主页底部四个 Tab；[label] 为底栏文字。 */
enum class MainTab(val label: String) {
    HOME("首页"),
    /** 素材库（学习记录 / 已导入素材） */
    HISTORY("素材库"),
    /** 精选 */
    RESOURCES("精选"),
    ME("我的"),
}
