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
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Binds a phone number to the signed-in account: the number, an SMS code sent to it (resend after
 * 60 s), then the bind; the user is loaded again and the screen closes.
 */
@Composable
fun BindPhoneScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val ui by viewModel.uiState.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    val onCodeChange = remember { SmsCodeFilter(smsCode) }

    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue = (countdown.intValue - 1).coerceAtLeast(0)
        }
    }
    LaunchedEffect(ui.error) {
        ui.error?.let { msg ->
            if (msg.isNotBlank()) {
                snackbar.showSnackbar(msg)
                viewModel.clearError()
            }
        }
    }

    Scaffold(
        topBar = { BrandedSecondaryTopBar(title = "绑定手机号", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        if (!ui.isLoggedIn || ui.user == null) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                Text("请先登录")
            }
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text(
                text = "绑定后可使用手机号登录，并领取导入时长与邀请奖励。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            AppOutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it.filter { ch -> ch.isDigit() }.take(11) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppOutlinedTextField(
                    value = smsCode.value,
                    onValueChange = onCodeChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Button(
                    onClick = {
                        if (phone.value.length != 11) {
                            scope.launch { snackbar.showSnackbar("请输入11位手机号") }
                            return@Button
                        }
                        scope.launch {
                            // The countdown starts only once the code was sent.
                            if (viewModel.sendBindPhoneSms(phone.value)) {
                                CountdownReset(countdown)()
                                snackbar.showSnackbar("验证码已发送")
                            }
                        }
                    },
                    enabled = countdown.intValue == 0 && !ui.isLoading,
                ) { CountdownLabel(countdown) }
            }
            Spacer(Modifier.height(28.dp))
            Button(
                onClick = {
                    if (phone.value.length != 11 || smsCode.value.isBlank()) {
                        scope.launch { snackbar.showSnackbar("请输入手机号和验证码") }
                        return@Button
                    }
                    scope.launch {
                        if (viewModel.bindPhone(phone.value, smsCode.value)) {
                            viewModel.refreshUser()
                            toastCenter(context, "手机号绑定成功")
                            onBack()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.isLoading,
            ) { Text(if (ui.isLoading) "绑定中..." else "绑定") }
        }
    }
}
