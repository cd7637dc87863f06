package com.norvotia.followread.ui.player

/** 单例 IdentityIntLambda: 静态 Lambda 单例化 */
internal object IdentityIntLambda : (Int) -> Int { override fun invoke(it: Int) = it }
