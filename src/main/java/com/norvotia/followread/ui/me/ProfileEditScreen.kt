/*
 * Renders and drives the profile editing screen, taking the signed-in user and loading/error flags
 * from the view model's state flow and sending every change back through view model calls. A new
 * avatar goes through two chained activity results: the system photo picker returns an image,
 * uCrop crops it into a fixed cache file, and the crop result is copied to a fresh cache file that
 * is uploaded and then cached locally through AvatarCacheRepository. The nickname is held in local
 * Compose state, seeded from the user, and saved only when the trimmed text differs. Errors and
 * results reach the user through one shared snackbar host.
 */
package com.norvotia.followread.ui.me

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.norvotia.followread.R
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.common.UserAvatarImage
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

@Composable
fun ProfileEditScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onChangePassword: () -> Unit = {},
    onBindPhone: () -> Unit = {},
) {
    val context = LocalContext.current
    // Every read below follows this state, so the screen recomposes whenever the view model emits
    // a new user, error or loading flag.
    val authUiState by viewModel.uiState.collectAsState()
    val user = authUiState.user
    var nickname by remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered so that one repository instance serves all recompositions, both upload callbacks
    // and the cache lookup below.
    val avatarCacheRepository = remember { AvatarCacheRepository(context) }

    // Declared before the picker because the picker's callback launches this crop launcher.
    val avatarCropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) return@rememberLauncherForActivityResult
        // A missing output Uri is dropped silently, with no snackbar, unlike the read failures
        // below.
        val croppedUri = UCrop.getOutput(result.data!!) ?: return@rememberLauncherForActivityResult
        // The timestamp gives each upload its own file name, so an earlier upload file is never
        // overwritten here.
        val outFile = File(context.cacheDir, "avatar_upload_${System.currentTimeMillis()}.jpg")
        // Copies the cropped image into the upload file; exceptions from opening or copying are
        // caught so the failure branch can report them.
        runCatching {
            context.contentResolver.openInputStream(croppedUri)?.use { input ->
                FileOutputStream(outFile).use { output -> input.copyTo(output) }
            }
        }.onFailure {
            scope.launch { snackbarHostState.showSnackbar("裁剪后读取失败，可重试或换一张图") }
            // This returns from the launcher lambda, not just the onFailure block, so no upload
            // starts after a failed copy.
            return@rememberLauncherForActivityResult
        }
        // openInputStream returning null skips the copy without throwing, which leaves the file
        // missing; this check catches that as well as a zero-byte copy.
        if (!outFile.exists() || outFile.length() == 0L) {
            scope.launch { snackbarHostState.showSnackbar("裁剪结果为空，请重试") }
            return@rememberLauncherForActivityResult
        }
        // Only a reported success with a non-blank URL continues; a failure returns without a
        // snackbar here, leaving any message to the view model's error state.
        viewModel.uploadAvatar(outFile) { success, uploadedUrl ->
            if (!success || uploadedUrl.isNullOrBlank()) return@uploadAvatar
            scope.launch {
                // The remote URL serves as both download source and suggested id; a null result
                // means the local download did not produce a file.
                val savedFile = avatarCacheRepository.upsertAvatarFromRemote(uploadedUrl, suggestedId = uploadedUrl)
                if (savedFile != null) {
                    // Called only after a successful download, with the same URL and saved file.
                    avatarCacheRepository.applyAvatarToAllPosts(uploadedUrl, savedFile)
                    snackbarHostState.showSnackbar("头像已更新并已下载到本地")
                } else {
                    snackbarHostState.showSnackbar("头像已更新，但本地下载失败（将重试加载网络图）")
                }
            }
        }
    }

    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // One fixed destination name is reused for every crop, so it is deleted and recreated
        // first; any failure there is swallowed and the crop still starts.
        val destFile = File(context.cacheDir, "avatar_ucrop_dest.jpg")
        runCatching {
            if (destFile.exists()) destFile.delete()
            destFile.createNewFile()
        }
        // uCrop 2.2.0 writes its result to the destination's file path, so the destination is a
        // file Uri (it stays inside the app: UCropActivity is this app's own activity).
        val destUri = Uri.fromFile(destFile)
        // Crop to a square of at most 512x512
        val uCrop = UCrop.of(uri, destUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(512, 512)
        // Starts uCrop through the result launcher above, whose callback reads the crop output.
        avatarCropLauncher.launch(uCrop.getIntent(context))
    }

    // Keyed on the user object, so each new user emission, including the one from refreshUser,
    // resets the field to the stored nickname and discards unsaved edits.
    LaunchedEffect(user) {
        user?.let { nickname = it.nickname }
    }
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshUser() }
    // showSnackbar suspends until the message is dismissed, so clearError runs afterwards;
    // clearing lets the same message trigger the effect again later.
    LaunchedEffect(authUiState.error) {
        val msg = authUiState.error
        if (!msg.isNullOrBlank()) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearError()
        }
    }
    Scaffold(
        topBar = { BrandedSecondaryTopBar(title = "个人资料", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (!authUiState.isLoggedIn || user == null) {
            // Shown when logged out or when no user is loaded yet; the return below skips the rest
            // of the form.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text("请先登录", style = MaterialTheme.typography.bodyLarge)
            }
            return@Scaffold
        }

        // Looked up on every recomposition from the current avatar URL, so the displayed source
        // changes as soon as the URL or the cache does.
        val avatarCacheFile: File? = avatarCacheRepository.getCachedFile(user.avatarUrl)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text(
                "点击头像更换（将打开相册并裁剪为正方形）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !authUiState.isLoading) {
                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Picks the source in order: the local cached file, then the remote URL, then the
                // bundled default image.
                when {
                    avatarCacheFile != null -> {
                        UserAvatarImage(
                            source = avatarCacheFile,
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    !user.avatarUrl.isNullOrBlank() -> {
                        UserAvatarImage(
                            source = user.avatarUrl,
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    else -> {
                        Image(
                            painter = painterResource(R.drawable.default_avatar),
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // A half-transparent layer with a spinner, drawn over the avatar while any view
                // model operation is loading.
                if (authUiState.isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(Modifier.size(36.dp))
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            AppOutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text("昵称") },
                supportingText = { Text("${nickname.length} 字") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "手机号",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // A blank phone counts as not bound; only then does the label become clickable and
                // call onBindPhone.
                val isBound = !user.phone.isNullOrBlank()
                Text(
                    text = if (isBound) "已绑定" else "去绑定",
                    color = if (isBound) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = if (!isBound) Modifier.clickable(enabled = !authUiState.isLoading) { onBindPhone() } else Modifier,
                )
            }
            // The phone number is shown masked under the label only when one is bound.
            if (!user.phone.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = formatPhoneForDisplay(user.phone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // Unlike the other actions, this row stays clickable while loading.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onChangePassword() }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("密码", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = if (user.hasPassword == true) "修改登录密码" else "设置后可使用手机号+密码登录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (user.wechatBound == true) {
                            Modifier
                        } else {
                            Modifier.clickable(enabled = !authUiState.isLoading) {
                                // Each message from the bind callback is shown in the snackbar.
                                viewModel.bindWechat(context) { message ->
                                    scope.launch { snackbarHostState.showSnackbar(message) }
                                }
                            }
                        },
                    )
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("绑定微信", style = MaterialTheme.typography.bodyLarge)
                if (user.wechatBound == true) {
                    Text(
                        text = "已绑定",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "去绑定",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "›",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            Button(
                onClick = {
                    val newNickname = nickname.trim()
                    if (newNickname.isEmpty() || newNickname == user.nickname) {
                        scope.launch { snackbarHostState.showSnackbar("昵称未修改") }
                    } else {
                        // The trimmed value is sent; the callback's snackbar reports success,
                        // while failures surface through the error effect above.
                        viewModel.updateProfile(nickname = newNickname) {
                            scope.launch { snackbarHostState.showSnackbar("保存成功") }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !authUiState.isLoading,
            ) { Text(if (authUiState.isLoading) "保存中..." else "保存") }
        }
    }
}

/**
 * Masks a phone number for display: blank input gives the unbound text, and a value already
 * containing '*' is returned as it is.
 */
private fun formatPhoneForDisplay(phone: String?): String {
    if (phone.isNullOrBlank()) return "未绑定"
    if (phone.contains('*')) return phone
    // Separators are dropped before masking, so "138-1234-5678" gives the digits "13812345678" and
    // the result "138****5678".
    val digits = phone.filter { it.isDigit() }
    return when {
        digits.length >= 11 -> digits.take(3) + "****" + digits.takeLast(4)
        digits.length >= 7 -> digits.take(3) + "****" + digits.takeLast(4)
        else -> phone
    }
}
