package com.norvotia.followread.ui.player

/** 单例 NoOpLambda: 静态 Lambda 单例化 */
internal object NoOpLambda : () -> Unit { override fun invoke() {} }
