package com.norvotia.followread.ui.upload

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.data.CopyrightDeclarationStore

import kotlinx.coroutines.launch

/**
 * 导入外部音频/视频前展示的版权声明
 *
 * 用户必须勾选版权声明复选框才能点击确认按钮。
 * 确认后通过 store（如有）记录同意标记，然后回调 onConfirm。
 */
@Composable
fun CopyrightDeclarationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    store: CopyrightDeclarationStore? = null
) {
    // Starts false each time the dialog enters composition. It is never read back from the store,
    // so the box must be ticked again on every showing.
    var checked by remember { mutableStateOf(false) }
    // This scope is tied to the dialog's composition. If the dialog leaves composition before
    // markAgreed finishes, the coroutine is cancelled and onConfirm is not reached.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (checked) {
                        // markAgreed runs before onConfirm, so the caller proceeds only after
                        // recording returns. With a null store, nothing is recorded but
                        // confirmation still happens.
                        scope.launch {
                            store?.markAgreed()
                            onConfirm()
                        }
                    }
                },
                enabled = checked
            ) { Text("确认并继续") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("版权声明") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The enclosing column scrolls vertically, so the long declaration and the
                // checkbox stay reachable on short screens.
                Text(DIALOG_CONTENT,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface)

                Spacer(modifier = Modifier.height(16.dp))

                // Making the whole row clickable lets a tap on the label flip the same state that
                // the Checkbox sets directly.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { checked = !checked },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { checked = it }
                    )
                    Text(CHECKBOX_TEXT,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    )
}

/**
 * Double newlines separate the numbered clauses into visually distinct paragraphs inside the
 * dialog text.
 */
private const val DIALOG_CONTENT =
    "您即将导入外部音频/视频文件用于个人英语学习。\n\n" +
    "1. 您仅可导入 您合法获得、合法拥有 的正版文件，不得使用盗版、侵权、未经授权的内容。\n\n" +
    "2. 您保证不将本功能用于盗版传播、商业用途或其他侵权行为。\n\n" +
    "3. 本应用仅提供本地学习工具，不提供任何版权内容，不上传、不存储、不传播您的原始文件。\n\n" +
    "4. 因您导入的内容产生版权纠纷，由您自行承担全部责任。"

private const val CHECKBOX_TEXT = "我已阅读并同意上述版权声明，仅导入合法正版文件用于个人学习。"
