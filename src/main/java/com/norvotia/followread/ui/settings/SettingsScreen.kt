/*
 * Renders the app settings screen and drives its local data tasks: preference switches, encrypted
 * backup export and import, media cache clearing, and account actions. Switch values come from the
 * ASR and ad-privacy stores as collected flows, and each toggle writes back through a coroutine,
 * so a switch moves only after its store emits the new value. Backup and restore each go through a
 * password dialog before any IO work starts. Backup runs through exportToDownloadJukeBackup, and
 * restore goes from a document picker to a stored URI, then a password dialog, then an
 * IO-dispatched import. The backupInProgress and importInProgress flags block each other's entry
 * points, and the cache size is read once on entry and again after each clear.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.AdPrivacySettingsStore
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.components.AppSectionCard
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import com.norvotia.followread.ui.theme.AppVisualTokens
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val BACKUP_IMPORT_TAG = "BackupImport"
private const val BACKUP_EXPORT_TAG = "BackupExport"
/**
 * Only openMiitBeian uses this, as the data of an ACTION_VIEW intent.
 */
private const val MIIT_BEIAN_URL = "https://beian.miit.gov.cn/"

/**
 * Walks the ContextWrapper chain through baseContext and returns the first ComponentActivity it
 * meets. A Compose LocalContext can be a wrapper around the activity, so a plain cast could fail
 * where this succeeds. Returns null once the chain reaches a context that is not a wrapper, such
 * as the application context.
 */
internal fun Context.findComponentActivity(): ComponentActivity? {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * A full-width tappable row with a title, an optional subtitle and a trailing chevron; the whole
 * row is the click target. Every navigation entry on the settings screen uses it.
 */
@Composable
internal fun SettingsNavRow(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all width not used by the chevron, so long titles wrap
        // instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = AppVisualTokens.heading,
            )
            // Null, empty and whitespace-only subtitles drop both the spacer and the text, so the
            // row keeps single-line height.
            if (!subtitle.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = AppVisualTokens.body,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text(
            text = "›",
            color = AppVisualTokens.caption,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * runCatching swallows any exception from startActivity, for example when no app can handle the
 * intent. In that case the tap does nothing and the user gets no message.
 */
internal fun openMiitBeian(context: Context) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MIIT_BEIAN_URL)))
    }
}

// Writes an encrypted .juke backup to Download/JukeBackup off the main thread.
internal fun CoroutineScope.exportToDownloadJukeBackup(
    context: Context,
    backupInProgressState: MutableState<Boolean>,
    appDatabase: AppDatabase,
    password: String,
) {
    // Delegates to the MutableState the caller passes in, so writing this local updates the
    // screen's backupInProgress. That recomposes the row title and the busy check.
    var backupInProgress by backupInProgressState
    // The flag is set before switching to the IO dispatcher and cleared after returning. The
    // toast and the Sentry report then run in the receiver scope. A null result means
    // success. A missing exception message falls back to a generic text.
    launch {
        backupInProgress = true
        val err = withContext(Dispatchers.IO) {
            // The IO work gets the application context rather than the screen's context; the
            // toasts below still use the caller's context.
            exportJukeBackupError(
                context = context.applicationContext,
                appDatabase = appDatabase,
                password = password,
            )
        }
        backupInProgress = false
        if (err == null) {
            toastCenter(context, "备份已完成（Download/JukeBackup）", Toast.LENGTH_LONG)
        } else {
            val msg = err.message ?: "备份失败"
            toastCenter(context, msg, Toast.LENGTH_LONG)
            // Every export failure is sent to Sentry, whereas import skips
            // IllegalArgumentException.
            Sentry.captureException(err)
        }
    }
}

/**
 * Host-supplied callbacks handle all navigation and account actions; this composable owns only
 * dialog state, the backup and import flags, and the cache size. Passing null for onProfileClick
 * removes the whole account card.
 */
@Composable
fun SettingsScreen(
    appDatabase: AppDatabase,
    mediaCache: MediaCacheRepository,
    onBack: () -> Unit,
    currentVersionLabel: String,
    onCheckUpdate: () -> Unit,
    onProfileClick: (() -> Unit)? = null,
    onUserAgreement: () -> Unit,
    onMembershipAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onMinorPrivacyPolicy: () -> Unit,
    onFaq: () -> Unit,
    onUserManual: () -> Unit,
    onFeedback: () -> Unit,
    onDeactivateAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Both stores are built once per composition from the application context and reused across
    // recompositions.
    val asrStore = remember { AsrSettingsStore(context.applicationContext) }
    val personalAdsStore = remember { AdPrivacySettingsStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // With initial = true, all three switches render as on until their flows emit the stored
    // value, so an off setting can show as on for a moment.
    val wifiOnlyImport by asrStore.wifiOnlyImport.collectAsState(initial = true)
    val autoEraseBurnedSubtitle by asrStore.autoEraseSubtitleBeta.collectAsState(initial = true)
    val personalAdsEnabled by personalAdsStore.personalAdsEnabled.collectAsState(initial = true)
    // Starts at 0, so the cache row reads "0 B" until the LaunchedEffect below finishes its first
    // size query.
    var cacheSizeBytes by remember { mutableStateOf(0L) }
    var importInProgress by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }

    // The holder itself is kept, not just a delegated value, because exportToDownloadJukeBackup
    // needs it to clear the flag from its own coroutine.
    val backupInProgressState = remember { mutableStateOf(false) }
    var backupInProgress by backupInProgressState
    var showBackupPasswordDialog by remember { mutableStateOf(false) }
    var backupPassword by remember { mutableStateOf("") }
    var backupPassword2 by remember { mutableStateOf("") }
    var backupPasswordError by remember { mutableStateOf<String?>(null) }
    var showRestorePasswordDialog by remember { mutableStateOf(false) }
    var restorePendingUri by remember { mutableStateOf<Uri?>(null) }
    var restorePassword by remember { mutableStateOf("") }
    var restorePasswordError by remember { mutableStateOf<String?>(null) }
    var showClearCacheConfirm by remember { mutableStateOf(false) }
    var showDeactivateConfirm by remember { mutableStateOf(false) }
    var deactivateConfirmInput by remember { mutableStateOf("") }

    // Recomputed on every recomposition. When either a backup or an import is running, both data
    // rows ignore clicks, so the two jobs cannot overlap from this screen.
    val dataBackupBusy = backupInProgress || importInProgress

    // Keyed on Unit, so it runs once each time the screen enters composition. After that the size
    // is refreshed only by the clear-cache coroutine.
    LaunchedEffect(Unit) {
        cacheSizeBytes = mediaCache.getCacheSizeBytes()
    }

    // OpenDocument returns null when the user backs out of the picker; that case leaves all
    // restore state unchanged.
    val restoreOpenLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The chosen URI is kept until the import finishes or the dialog is dismissed. The
        // password and error are reset so a previous attempt's input never shows in the new
        // dialog.
        restorePendingUri = uri
        restorePassword = ""
        restorePasswordError = null
        showRestorePasswordDialog = true
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "设置",
                onBack = onBack,
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppVisualTokens.screenHorizontalPadding,
                    vertical = AppVisualTokens.screenVerticalPadding,
                ),
        ) {
            // When there is no profile callback, the spacer inside this branch is skipped too, so
            // the first visible card starts at the top padding.
            if (onProfileClick != null) {
                AppSectionCard(title = "账号") {
                    SettingsNavRow(
                        title = "个人资料",
                        onClick = onProfileClick,
                    )
                }
                Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))
            }

            AppSectionCard(title = "导入与字幕") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "仅在 Wi-Fi 下导入",
                        modifier = Modifier.weight(1f),
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // checked follows the collected flow, not a local state, so the switch
                    // reflects the store only after setWifiOnlyImport completes and the flow
                    // emits.
                    Switch(
                        checked = wifiOnlyImport,
                        onCheckedChange = { checked ->
                            scope.launch { asrStore.setWifiOnlyImport(checked) }
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "自动擦除硬字幕（Beta）",
                        modifier = Modifier.weight(1f),
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Switch(
                        checked = autoEraseBurnedSubtitle,
                        onCheckedChange = { checked ->
                            scope.launch { asrStore.setAutoEraseSubtitleBeta(checked) }
                        },
                    )
                }
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "学习数据备份") {
                // The title switches to the in-progress text while exporting. A click while busy
                // does nothing; otherwise it clears both password fields and the error before
                // opening the dialog.
                SettingsNavRow(
                    title = if (backupInProgress) "正在备份…" else "备份学习数据",
                    subtitle = "导出加密的 .juke 文件到 Download/JukeBackup",
                    onClick = {
                        if (!dataBackupBusy) {
                            backupPassword = ""
                            backupPassword2 = ""
                            backupPasswordError = null
                            showBackupPasswordDialog = true
                        }
                    },
                )
                SettingsNavRow(
                    title = if (importInProgress) "正在导入…" else "导入备份（.juke）",
                    onClick = {
                        if (!dataBackupBusy) {
                            restoreOpenLauncher.launch(arrayOf("*/*"))
                        }
                    },
                )
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "缓存") {
                // While a clear is running, the title shows progress and taps are ignored; the
                // subtitle is the last measured size.
                SettingsNavRow(
                    title = if (clearing) "正在清除…" else "清除本地缓存",
                    subtitle = formatBytes(cacheSizeBytes),
                    onClick = {
                        if (!clearing) showClearCacheConfirm = true
                    },
                )
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "隐私设置") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "个性化广告推荐",
                        modifier = Modifier.weight(1f),
                        color = AppVisualTokens.heading,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Written the same way as the import switches: fire-and-forget in the screen
                    // scope, with the switch updated from the flow.
                    Switch(
                        checked = personalAdsEnabled,
                        onCheckedChange = { checked ->
                            scope.launch { personalAdsStore.setPersonalAdsEnabled(checked) }
                        },
                    )
                }
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "帮助与反馈") {
                SettingsNavRow(title = "使用手册", onClick = onUserManual)
                SettingsNavRow(title = "常见问题", onClick = onFaq)
                SettingsNavRow(title = "意见反馈", onClick = onFeedback)
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "法律与协议") {
                SettingsNavRow(title = "用户协议", onClick = onUserAgreement)
                SettingsNavRow(title = "隐私政策", onClick = onPrivacyPolicy)
                SettingsNavRow(title = "儿童个人信息保护规则", onClick = onMinorPrivacyPolicy)
            }

            Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))

            AppSectionCard(title = "关于应用") {
                SettingsNavRow(
                    title = "检查更新",
                    subtitle = currentVersionLabel,
                    onClick = onCheckUpdate,
                )
                // Uses the screen's context from LocalContext rather than the application context.
                SettingsNavRow(
                    title = "ICP备案信息",
                    onClick = { openMiitBeian(context) },
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
            // The confirmation input is cleared on every open, so earlier typing never enables the
            // confirm button.
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    deactivateConfirmInput = ""
                    showDeactivateConfirm = true
                },
            ) {
                Text("注销账号", color = MaterialTheme.colorScheme.error)
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Logout calls the host callback immediately, with no confirmation dialog, unlike
            // deactivation.
            Button(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text("退出当前账号")
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "退出后，下次可通过微信一键登录或手机号重新登录。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // Dismissing by tapping outside or by Cancel clears both fields and the error, so the
    // passwords do not stay in state after the dialog closes.
    if (showBackupPasswordDialog) {
        AlertDialog(
            onDismissRequest = {
                showBackupPasswordDialog = false
                backupPassword = ""
                backupPassword2 = ""
                backupPasswordError = null
            },
            title = { Text("设置备份密码") },
            text = {
                Column {
                    Text(
                        text = "请设置备份密码（至少 6 位）。恢复时需输入相同密码。为保护隐私，我们不会存储您的密码，请务必牢记；若遗忘将无法恢复备份。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = backupPassword,
                        onValueChange = {
                            backupPassword = it
                            backupPasswordError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        label = { Text("备份密码") },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = backupPassword2,
                        onValueChange = {
                            backupPassword2 = it
                            backupPasswordError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        label = { Text("再次确认") },
                    )
                    // Shown under the second field; any edit to either field clears it, so a stale
                    // message disappears as soon as the user types.
                    backupPasswordError?.let { err ->
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (showBackupPasswordDialog) {
                            // Length is checked before equality. With "abc" in both fields the
                            // length message wins; "abcdef" against "abcdeg" gives the mismatch
                            // message; "abcdef" twice passes.
                            backupPasswordError = when {
                                backupPassword.length < 6 -> "密码至少 6 位"
                                backupPassword != backupPassword2 -> "两次输入不一致"
                                else -> null
                            }
                            if (backupPasswordError == null) {
                                showBackupPasswordDialog = false
                                backupPasswordError = null
                                // The password is copied before the fields are cleared, so only
                                // the local pwd reaches the export. The !backupInProgress check
                                // blocks a second export if a confirm tap arrives while one is
                                // running.
                                val pwd = backupPassword
                                backupPassword = ""
                                backupPassword2 = ""
                                if (!backupInProgress) scope.exportToDownloadJukeBackup(context, backupInProgressState, appDatabase, pwd)
                            }
                        }
                    },
                ) { Text("开始备份") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showBackupPasswordDialog = false
                        backupPassword = ""
                        backupPassword2 = ""
                        backupPasswordError = null
                    },
                ) { Text("取消") }
            },
        )
    }

    // Shown only after the picker returned a URI. Dismissing clears that URI, so a later confirm
    // without a new pick does nothing.
    if (showRestorePasswordDialog) {
        AlertDialog(
            onDismissRequest = {
                showRestorePasswordDialog = false
                restorePendingUri = null
                restorePassword = ""
                restorePasswordError = null
            },
            title = { Text("导入备份（.juke）") },
            text = {
                Column {
                    Text(
                        text = "请输入导出该 .juke 文件时设置的密码（至少 6 位）。恢复后将覆盖并更新本机学习数据。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = restorePassword,
                        onValueChange = {
                            restorePassword = it
                            restorePasswordError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        label = { Text("密码") },
                    )
                    restorePasswordError?.let { err ->
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uri = restorePendingUri
                        if (uri != null && showRestorePasswordDialog) {
                            // Restore asks for the password once, with no confirmation field, and
                            // checks only its length here. A wrong password is reported only as
                            // the error returned by importBackupWithPassword.
                            if (restorePassword.length < 6) {
                                // Only length is checked; for example "12345" stops here and the
                                // dialog stays open with the message.
                                restorePasswordError = "密码至少 6 位"
                            } else {
                                restorePasswordError = null
                                // The dialog closes before the import starts, but
                                // restorePendingUri keeps its value until the coroutine below
                                // ends.
                                showRestorePasswordDialog = false
                                val pwd = restorePassword
                                restorePassword = ""
                                if (!importInProgress) {
                                    scope.launch {
                                        importInProgress = true
                                        // importBackupWithPassword returns a Result;
                                        // exceptionOrNull turns it into null for success or the
                                        // failure's Throwable, matching the shape used by export.
                                        val err = withContext(Dispatchers.IO) {
                                            importBackupWithPassword(
                                                context = context.applicationContext,
                                                appDatabase = appDatabase,
                                                uri = uri,
                                                password = pwd,
                                            ).exceptionOrNull()
                                        }
                                        // The flag is cleared on the main dispatcher after the IO
                                        // block returns, before the toast is shown.
                                        importInProgress = false
                                        if (err == null) {
                                            toastCenter(context, "导入并覆盖完成")
                                        } else {
                                            val msg = err.message ?: "导入失败"
                                            toastCenter(context, msg, Toast.LENGTH_LONG)
                                            // IllegalArgumentException failures still show their
                                            // message to the user but are not sent to Sentry; all
                                            // other failures are.
                                            if (err !is IllegalArgumentException) {
                                                Sentry.captureException(err)
                                            }
                                        }
                                        // Cleared after both success and failure, so each import
                                        // needs a fresh pick from the document picker.
                                        restorePendingUri = null
                                    }
                                }
                            }
                        }
                    },
                ) { Text("导入并覆盖") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestorePasswordDialog = false
                        restorePendingUri = null
                        restorePassword = ""
                        restorePasswordError = null
                    },
                ) { Text("取消") }
            },
        )
    }

    // The body quotes the last measured cache size, so after a clear it reflects the value read
    // back, not 0.
    if (showClearCacheConfirm) {
        AlertDialog(
            onDismissRequest = { showClearCacheConfirm = false },
            title = { Text("确定清除本地缓存？") },
            text = {
                Column {
                    Text(
                        text = "将清除全部 ${formatBytes(cacheSizeBytes)} 的本地音视频缓存，包括：",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "• 已下载可离线播放的本地视频",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = "• 在线播放时临时缓存的音视频片段",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = "• 断句相关数据和知识点数据",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "被清除的素材需要重新导入才能再次离线播放，操作不可撤销。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (showClearCacheConfirm && !clearing) {
                            // The dialog is closed inside the coroutine, and the !clearing check
                            // above stops repeated taps from starting a second clear.
                            scope.launch {
                                showClearCacheConfirm = false
                                clearing = true
                                // The size is read again after the clear instead of being set to
                                // zero, so anything clearCache leaves behind still appears in the
                                // row.
                                mediaCache.clearCache()
                                cacheSizeBytes = mediaCache.getCacheSizeBytes()
                                clearing = false
                            }
                        }
                    },
                ) { Text("确定清除") }
            },
            dismissButton = {
                TextButton(onClick = { showClearCacheConfirm = false }) { Text("取消") }
            },
        )
    }

    // Confirmation needs the typed text, after trimming, to match the prompt word exactly. Input
    // with surrounding spaces passes, while any other text keeps the button disabled.
    if (showDeactivateConfirm) {
        AlertDialog(
            onDismissRequest = { showDeactivateConfirm = false },
            title = { Text("注销账号") },
            text = {
                Column {
                    Text(
                        text = "注销后将清除当前账号的登录凭证并失效登录状态，操作不可撤销。",
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "请输入“注销”确认操作",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    AppOutlinedTextField(
                        value = deactivateConfirmInput,
                        onValueChange = { deactivateConfirmInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("注销") },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeactivateConfirm = false
                        onDeactivateAccount()
                    },
                    enabled = deactivateConfirmInput.trim() == "注销",
                ) { Text("确认注销") }
            },
            dismissButton = {
                TextButton(onClick = { showDeactivateConfirm = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Uses 1024-based thresholds with one decimal place. For example, 1023 gives "1023 B", 1536 gives
 * "1.5 KB" and 5242880 gives "5.0 MB". String.format uses the default locale, so the decimal
 * separator can be a comma. Negative input falls into the first branch.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    // 1024 * 1024 * 1024 is 1073741824, which still fits in an Int. GB is the largest unit, so 2
    // TiB prints as "2048.0 GB".
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}
