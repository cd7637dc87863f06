/*
 * Lets a logged-in user either change an existing password (old plus new) or set a first password
 * after verifying an SMS code, choosing the form by whether the user has a password. All account
 * state comes from the view model's uiState: its user, isLoading and error fields drive the title,
 * the enabled state of both buttons and the snackbar. Submitting calls changePassword or
 * setPassword and navigates back only when that call reports success. A local countdown keeps the
 * SMS button disabled for a while after each successful send.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChangePasswordScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit
) {
    // Every emission of uiState recomposes the screen, so the isLoading and error changes made by
    // view-model calls show up here without extra wiring.
    val ui by viewModel.uiState.collectAsState()
    val user = ui.user
    // A null user counts as having no password, but the logged-out branch below returns before
    // that matters for the form.
    val hasPassword = user?.hasPassword == true
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    var smsCode by remember { mutableStateOf("") }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Zero means the SMS button may be pressed; a successful send sets it to 60.
    var countdown by remember { mutableIntStateOf(0) }

    // Ticks the resend countdown down once per second until it reaches zero.
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it: 60 becomes 59 after a
        // second, which launches a new run, and so on for about 60 seconds. At zero the body does
        // nothing, which stops the chain.
        if (countdown > 0) {
            delay(1000)
            countdown = (countdown - 1).coerceAtLeast(0)
        }
    }

    // showSnackbar suspends until the message is dismissed or times out, so clearError runs only
    // afterwards. Blank messages are neither shown nor cleared.
    LaunchedEffect(ui.error) {
        ui.error?.let { msg ->
            if (msg.isNotBlank()) {
                snackbar.showSnackbar(msg)
                viewModel.clearError()
            }
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = if (hasPassword) "修改密码" else "设置登录密码",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { inner ->
        if (!ui.isLoggedIn || user == null) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                Text("请先登录")
            }
            // Returning from the Scaffold content lambda skips composing the form below.
            return@Scaffold
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // Without a password, the SMS code stands in for the old password as proof of
            // identity.
            if (!hasPassword) {
                Text(
                    text = "将向账号绑定手机发送验证码，验证后可设置登录密码。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppOutlinedTextField(
                        value = smsCode,
                        onValueChange = { smsCode = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    // Disabled while the countdown runs or a request is in flight, which stops
                    // repeated sends.
                    Button(
                        onClick = {
                            scope.launch {
                                // The countdown and confirmation start only when the send reports
                                // true. On false the button stays enabled.
                                if (viewModel.sendPasswordSmsCode()) {
                                    countdown = 60
                                    snackbar.showSnackbar("验证码已发送")
                                }
                            }
                        },
                        enabled = countdown == 0 && !ui.isLoading
                    ) {
                        // While counting down, the label shows the remaining seconds, for example
                        // "42s".
                        Text(if (countdown == 0) "获取验证码" else "${countdown}s")
                    }
                }
                Spacer(Modifier.height(16.dp))
            } else {
                AppOutlinedTextField(
                    value = oldPassword,
                    onValueChange = { oldPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("原密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                Spacer(Modifier.height(16.dp))
            }

            // The supporting text shows a live character count, since the masked field hides the
            // input.
            AppOutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码") },
                placeholder = { Text("请输入新密码") },
                supportingText = { Text("已输入 ${newPassword.length} 个字符") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            AppOutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("确认新密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )

            Spacer(Modifier.height(28.dp))
            Button(
                onClick = {
                    if (newPassword != confirmPassword) {
                        scope.launch { snackbar.showSnackbar("两次输入的密码不一致") }
                    } else {
                        scope.launch {
                            // hasPassword is read at click time, so the call matches whichever
                            // form is on screen: old and new passwords, or SMS code and new
                            // password.
                            val success = if (hasPassword) {
                                viewModel.changePassword(oldPassword, newPassword)
                            } else {
                                viewModel.setPassword(smsCode, newPassword)
                            }
                            if (success) {
                                // Because showSnackbar suspends, onBack runs only after the
                                // success message has been shown.
                                snackbar.showSnackbar("密码已更新")
                                onBack()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.isLoading
            ) {
                // The label follows the same isLoading flag that disables the button, so the busy
                // text appears exactly while submitting is blocked.
                Text(if (ui.isLoading) "提交中…" else "提交")
            }
        }
    }
}
