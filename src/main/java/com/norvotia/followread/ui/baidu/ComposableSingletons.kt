/*
 * Holds three Compose lambdas, each created once as a property of a nested object, so every use
 * shares the same instance. The first renders a text label inside a RowScope, such as a button's
 * content; the other two render filled Material icons with fixed content descriptions.
 */
package com.norvotia.followread.ui.baidu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    object BaiduNetdiskScreenKt {
        /**
         * The RowScope receiver lets this lambda be passed wherever row-scoped content is
         * expected.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            Text("\u6388\u6743\u767e\u5ea6\u7f51\u76d8")
        }

        internal val lambda_2: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "\u4e0a\u4e00\u7ea7"
            )
        }

        internal val lambda_3: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.CloudDownload,
                contentDescription = "\u8f6c\u5b58\u5230\u8ddf\u8bfb"
            )
        }
    }
}
