/*
 * Builds the Compose login screen. It shows a measured title block, a primary one-click button, a
 * row of alternative methods (WeChat, SMS code, password), optional SMS and password forms, an
 * error line and the terms checkbox. Every login action first goes through needAgreement, which
 * shows a toast and stops the action while the checkbox is unticked. Login success arrives by two
 * paths, and both call onLoginSuccess: RESULT_OK from the one-click activity launched for a
 * result, or AuthViewModel's uiState switching isLoggedIn to true. The phone field's text is held
 * in one state shared by both forms, so a number typed in one form appears in the other.
 */
package com.norvotia.followread.ui.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norvotia.followread.FollowReadApp
import com.norvotia.followread.R
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.invite.InviteCodeSource
import com.norvotia.followread.ui.theme.AppOutlinedTextField
import kotlinx.coroutines.delay

/** 竖向背景渐变：上 → 下 */
private val LoginBgTop = Color(0xFFD6E3FF)
/**
 * The gradient stops defined below use these two colors. The top color fades into the bottom color
 * over the first 45% of the height, and the rest of the screen stays flat in the bottom color.
 */
private val LoginBgBottom = Color(0xFFF8F9FC)

/** 主按钮与强调色 */
private val LoginMint = Color(0xFF2563EB)

private val LoginOnMint = Color(0xFFFFFFFF)
private val LoginTextPrimary = Color(0xFF1C1B1F)
private val LoginTextSecondary = Color(0xFF49454F)
/**
 * In this screen this color tints only the progress spinner that replaces the WeChat icon while
 * loading.
 */
private val WeChatGreen = Color(0xFF0D7377)

/**
 * Shows one error row below the forms. When reserving, it keeps a fixed 52dp slot even with no
 * message, so the checkbox row below does not jump when an error appears or clears. For example,
 * with a panel open and message null it draws an empty 52dp box. With no panel open and message
 * null it draws nothing at all.
 */
@Composable
private fun LoginFormErrorLine(
    message: String?,
    alwaysReserveHeight: Boolean,
    modifier: Modifier = Modifier,
) {
    // A blank message with no reservation means zero height: the composable emits no layout node.
    if (message.isNullOrBlank() && !alwaysReserveHeight) return
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The slot box is already laid out at this point, so a blank message just leaves it empty
        // instead of collapsing it.
        if (!message.isNullOrBlank()) {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // contentDescription is null because the text next to the icon carries the
                    // meaning for accessibility.
                    Icon(
                        imageVector = Icons.Filled.Error,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Start,
                    )
                }
            }
        }
    }
}

/**
 * onUserAgreement and onPrivacyPolicy are optional. When either is null, its link text is drawn in
 * the secondary color with no click handler. onLoginSuccess can be reached from both the activity
 * result and the view-model state, so the caller should tolerate being invoked on either path.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onUserAgreement: (() -> Unit)? = null,
    onPrivacyPolicy: (() -> Unit)? = null,
) {
    // collectAsState recomposes this function on every new AuthViewModel state, so isLoading,
    // error and isLoggedIn below always reflect the latest emission.
    val uiState by viewModel.uiState.collectAsState()
    val error = uiState.error
    val context = LocalContext.current
    // remember runs the environment check once when the screen enters composition and reuses the
    // result on later recompositions, so the branch cannot flip while the screen is shown.
    val isOneClickSupported = remember { FollowReadApp.isOneClickLoginEnvSupported() }

    // Held with remember rather than rememberSaveable, so the checkbox resets to unticked whenever
    // the screen is recreated, for example on a configuration change.
    var agreedToTerms by remember { mutableStateOf(false) }
    /** 点击「验证码」后展开底部表单 */
    var showSmsPanel by remember { mutableStateOf(false) }
    /** 点击「密码登录」后展开底部表单 */
    var showPasswordPanel by remember { mutableStateOf(false) }
    // The SMS form and the password form both read and write this one phone value.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    /** 密码登录框 */
    var passwordLogin by remember { mutableStateOf("") }
    // Seconds left before another code can be requested. Zero means sending is allowed, and the
    // effect below counts it down.
    var countdown by remember { mutableStateOf(0) }

    // Only RESULT_OK leads to onLoginSuccess. Cancel or any other result code returns the user to
    // this screen silently, with no error set.
    val oneClickLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                onLoginSuccess()
            }
        }

    // Keyed on isLoggedIn, so it runs on first composition and again on each change. If the state
    // is already logged in when the screen appears, onLoginSuccess fires right away.
    LaunchedEffect(uiState.isLoggedIn) {
        if (uiState.isLoggedIn) {
            onLoginSuccess()
        }
    }
    // Runs once per entry into composition, so an error left over from an earlier visit is not
    // shown on arrival.
    LaunchedEffect(Unit) {
        viewModel.clearError()
    }
    // Self-chaining timer. Each change of countdown cancels and restarts this effect, which waits
    // one second and decrements, and the new value keys the next run. Setting 60 therefore ticks
    // 60, 59 … 1, 0 and stops at 0. Leaving the screen cancels the pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000L)
            // The clamp keeps the value from going negative, so the enabled check countdown == 0
            // stays reachable.
            countdown = (countdown - 1).coerceAtLeast(0)
        }
    }

    /** 緩存 Brush，避免每次重組重新分配 */
    val loginGradient =
        remember {
            // The stop at 0.45 makes the blend end partway down, and stops 0.45 and 1.00 share a
            // color so the lower part is solid.
            Brush.verticalGradient(
                colorStops = *arrayOf(
                    0.00f to LoginBgTop,
                    0.45f to LoginBgBottom,
                    1.00f to LoginBgBottom,
                ),
            )
        }

    val density = LocalDensity.current
    // Pixel widths reported by the two Texts' onTextLayout callbacks. Zero means that line has not
    // been laid out yet.
    var titleWidthPx by remember { mutableIntStateOf(0) }
    var subtitleWidthPx by remember { mutableIntStateOf(0) }
    val maxLineWidthPx = maxOf(titleWidthPx, subtitleWidthPx)
    val bothMeasured = titleWidthPx > 0 && subtitleWidthPx > 0
    // Stays Dp.Unspecified until at least one line is measured. The container below uses that
    // value to choose wrapContentWidth instead of a fixed width.
    val maxLineWidthDp = if (maxLineWidthPx > 0) with(density) { maxLineWidthPx.toDp() } else Dp.Unspecified
    // 寬度以兩行最大值為準以便整體居中；較短的副標向右偏移，置於標題正下方居中
    val firstLineOffset = 0.dp
    // Shifts the narrower subtitle so it sits centred under the title. Example: title 400px and
    // subtitle 300px give (400 − 300) / 2 = 50px, converted to dp. If the subtitle is as wide as
    // the title or wider, or either width is still 0, the offset is 0. The integer division drops
    // a half pixel on odd differences.
    val secondLineOffset: Dp =
        if (bothMeasured && subtitleWidthPx < titleWidthPx) with(density) { ((titleWidthPx - subtitleWidthPx) / 2).toDp() } else 0.dp

    // Root layer that paints the cached gradient behind everything, including the system bar
    // areas, while the inner column applies the insets.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(loginGradient),
        contentAlignment = Alignment.TopStart,
    ) {
        // Status and navigation bar padding keep the content out of the system bars, and the fixed
        // 28dp horizontal margin applies on top of that.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 標題、副標（上方區域，垂直居中）
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // 容器寬度 = 兩行中較寬者，測量完成前按內容寬度
                Box(
                    modifier =
                        if (maxLineWidthDp != Dp.Unspecified) {
                            // Once measured, the container is exactly as wide as the wider line.
                            // The parent's CenterHorizontally then centres the whole two-line
                            // block, not just each line.
                            Modifier.width(maxLineWidthDp)
                        } else {
                            // Before any measurement the box sizes to its content, so the first
                            // frame still lays out.
                            Modifier.wrapContentWidth()
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Writing titleWidthPx from onTextLayout changes state. That triggers a
                        // recomposition which fixes the container width and recomputes the
                        // subtitle offset, so the final position settles after the first layout
                        // pass.
                        Text(
                            text = "欢迎使用句刻",
                            modifier =
                                Modifier
                                    .wrapContentWidth()
                                    .offset(x = firstLineOffset),
                            color = LoginTextPrimary,
                            style = MaterialTheme.typography.headlineSmall,
                            textAlign = TextAlign.Start,
                            maxLines = 1,
                            onTextLayout = { titleWidthPx = it.size.width },
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // Same measurement as the title. Its width feeds both the container width
                        // and the offset applied to this Text itself.
                        Text(
                            text = "精听跟读 · 助你开口",
                            modifier =
                                Modifier
                                    .wrapContentWidth()
                                    .offset(x = secondLineOffset),
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Start,
                            maxLines = 1,
                            onTextLayout = { subtitleWidthPx = it.size.width },
                        )
                    }
                }
            }

            // 主登入区域：主路徑（上）+ 輔助方式（下）
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The environment flag chosen once above selects between a working one-click
                // button and a disabled button with an explanatory hint.
                if (isOneClickSupported) {
                    // 一键登录：主路徑（置中）
                    Button(
                        onClick = {
                            if (needAgreement(context, agreedToTerms)) return@Button
                            val resolved = InviteCodeSource.resolve(context)
                            Log.i(
                                "InviteAttribution",
                                "oneClick: tapLogin hasInviteCode=${resolved != null} (深链缓存或剪贴板需先命中)",
                            )
                            val intent =
                                Intent(context, OneClickLoginActivity::class.java).apply {
                                    // The agreement flag is sent as true because needAgreement has
                                    // already passed by this point.
                                    putExtra("extra_agreed_to_terms", true)
                                    // The invite extra is added only when InviteCodeSource.resolve
                                    // returns non-null, so the started activity sees a missing key
                                    // rather than a null value.
                                    if (resolved != null) {
                                        putExtra("extra_invite_code", resolved)
                                    }
                                }
                            oneClickLauncher.launch(intent)
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                        enabled = true,
                        shape = RoundedCornerShape(26.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = LoginMint,
                                contentColor = LoginOnMint,
                                disabledContainerColor = LoginMint.copy(alpha = 0.4f),
                                disabledContentColor = LoginOnMint.copy(alpha = 0.5f),
                            ),
                    ) {
                        Text(text = "一键登录")
                    }
                } else {
                    // 一鍵登入：主路徑（置中，不可用）
                    Button(
                        onClick = {
                            if (needAgreement(context, agreedToTerms)) return@Button
                            showSmsPanel = true
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                        enabled = false,
                        shape = RoundedCornerShape(26.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = LoginMint,
                                contentColor = LoginOnMint,
                            ),
                    ) {
                        // This button is built with enabled = false and overrides only the enabled
                        // colors, so Material's default disabled colors apply. Its onClick, which
                        // would open the SMS panel, does not run while it is disabled.
                        Text(text = "一键登录")
                    }
                    // 一键登录：当前环境不支持时的引导文案
                    Spacer(modifier = Modifier.height(8.dp))
                    // Shown only in the unsupported branch, directly under the disabled button, to
                    // point users to the other methods.
                    Text(
                        text = "当前网络环境不支持运营商一键登录，请使用短信或下方微信登录。",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = LoginTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
                // Fixed gap between the primary path and the separator label; it does not depend
                // on which branch rendered above.
                Spacer(modifier = Modifier.height(28.dp))
                // 分隔：更多登录方式（左右以「·」點綴）
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The separator is three Texts in a centred Row: a dot, the label padded with
                    // spaces, and another dot.
                    Text(
                        text = "·",
                        color = LoginTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = " 更多登录方式 ",
                        color = LoginTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = "·",
                        color = LoginTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                // 輔助方式：微信 | 手机号验证码 | 密码登录（垂直排列：icon 在上、下方文字标识）
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 微信登录
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The WeChat icon is clickable unless a request is loading with both
                        // panels closed. Example: loading with the SMS panel open keeps it
                        // clickable and shows the icon. Loading with no panel open disables it and
                        // shows the spinner instead, which blocks repeated taps.
                        Box(
                            modifier =
                                Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .clickable(
                                        enabled =
                                            !uiState.isLoading ||
                                                showSmsPanel ||
                                                showPasswordPanel,
                                    ) {
                                        if (needAgreement(context, agreedToTerms)) return@clickable
                                        // The application context is passed, so the view model
                                        // gets no reference to the Activity behind this screen.
                                        viewModel.loginWechat(context.applicationContext)
                                    },
                            contentAlignment = Alignment.Center,
                        ) {
                            // This is the same condition under which the click is disabled above,
                            // so the spinner and the disabled state always appear together.
                            if (uiState.isLoading && !showSmsPanel && !showPasswordPanel) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = WeChatGreen,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Image(
                                    painter = painterResource(R.drawable.ic_login_wechat),
                                    contentDescription = "微信登录",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        // Each of the three method columns uses weight(1f), so the icons split the
                        // row width evenly whatever the label length.
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "微信",
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // 手机号验证码登录（不可点击）
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Built with clickable(enabled = false), so this handler does not run as
                        // written. Its body toggles the SMS panel, and opening that panel this way
                        // also closes the password panel.
                        Box(
                            modifier =
                                Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .clickable(enabled = false) {
                                        if (needAgreement(context, agreedToTerms)) return@clickable
                                        showSmsPanel = !showSmsPanel
                                        if (showSmsPanel) showPasswordPanel = false
                                    },
                            contentAlignment = Alignment.Center,
                        ) {
                            // ContentScale.Fit inside the 44dp circular clip keeps the whole
                            // drawable visible without cropping.
                            Image(
                                painter = painterResource(R.drawable.ic_login_phone_sms),
                                contentDescription = "手机号验证码登录",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "验证码",
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // 密码登录（不可点击）
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Mirror of the SMS toggle, also built with enabled = false. Its body
                        // opens the password panel and closes the SMS panel, or closes the
                        // password panel if it is already open.
                        Box(
                            modifier =
                                Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .clickable(enabled = false) {
                                        if (needAgreement(context, agreedToTerms)) return@clickable
                                        showPasswordPanel = !showPasswordPanel
                                        if (showPasswordPanel) showSmsPanel = false
                                    },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Fit scaling keeps the whole password icon inside the 44dp circular
                            // clip, as with the other two icons.
                            Image(
                                painter = painterResource(R.drawable.ic_login_password),
                                contentDescription = "密码登录",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "密码",
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // 輸入框錯誤狀態：面板展開、未在載入且有錯誤訊息時標紅
                val smsFormVisible = showSmsPanel && !uiState.isLoading && !error.isNullOrBlank()
                // Despite the names, these flags only drive isError on the fields. A field turns
                // red only when its panel is open, no request is loading, and the view model holds
                // a non-blank error, so the red clears while a retry is in flight.
                val passwordFormVisible = showPasswordPanel && !uiState.isLoading && !error.isNullOrBlank()
                // The SMS form is composed only while its flag is set. Its phone and code values
                // survive closing because they live in the remembered state above.
                if (showSmsPanel) {
                    Spacer(modifier = Modifier.height(24.dp))
                    // The input is filtered to digits and cut to 11 characters. For example, a
                    // pasted "138-0013-8000x9" becomes "13800138000", so the length == 11 checks
                    // below are true only for a full number.
                    AppOutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("手机号") },
                        placeholder = { Text("请输入手机号") },
                        isError = smsFormVisible,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = LoginTextPrimary,
                                unfocusedTextColor = LoginTextPrimary,
                                focusedBorderColor = LoginMint,
                                unfocusedBorderColor = LoginTextSecondary.copy(alpha = 0.5f),
                                cursorColor = LoginMint,
                                focusedLabelColor = LoginMint,
                                unfocusedLabelColor = LoginTextSecondary,
                            ),
                    )
                    // Separates the phone field from the code row that follows.
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The code field has no filtering. The 4..8 length rule on the login
                        // button is the only limit on it.
                        AppOutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("验证码") },
                            placeholder = { Text("请输入验证码") },
                            isError = smsFormVisible,
                            singleLine = true,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = LoginTextPrimary,
                                    unfocusedTextColor = LoginTextPrimary,
                                    focusedBorderColor = LoginMint,
                                    unfocusedBorderColor = LoginTextSecondary.copy(alpha = 0.5f),
                                    cursorColor = LoginMint,
                                    focusedLabelColor = LoginMint,
                                    unfocusedLabelColor = LoginTextSecondary,
                                ),
                        )
                        // Sends only when no countdown is running, the phone has 11 digits and
                        // nothing is loading. The countdown starts at 60 straight after the call,
                        // without waiting for the view model's result, so a failed send still
                        // locks the button for a minute.
                        Button(
                            onClick = {
                                if (needAgreement(context, agreedToTerms)) return@Button
                                viewModel.sendSmsCode(phone)
                                countdown = 60
                            },
                            enabled = countdown == 0 && phone.length == 11 && !uiState.isLoading,
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = LoginMint.copy(alpha = 0.85f),
                                    contentColor = LoginOnMint,
                                ),
                        ) {
                            // While counting, the button reads like "42s". At zero it goes back to
                            // the request label, and the enabled rule above allows it again.
                            Text(
                                text = if (countdown > 0) "${countdown}s" else "获取验证码",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    // Spacing between the code row and the login button.
                    Spacer(modifier = Modifier.height(12.dp))
                    // The invite code is resolved at tap time, so a code that arrives after the
                    // screen opened is still used. It may be null, and loginSms receives it as is.
                    // The button needs an 11-digit phone, a code of 4 to 8 characters and no load
                    // in progress.
                    OutlinedButton(
                        onClick = {
                            if (needAgreement(context, agreedToTerms)) return@OutlinedButton
                            val inviteForSms = InviteCodeSource.resolve(context)
                            viewModel.loginSms(phone, code, inviteForSms)
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                        enabled = !uiState.isLoading && phone.length == 11 && code.length in 4..8,
                        shape = RoundedCornerShape(24.dp),
                        colors =
                            ButtonDefaults.outlinedButtonColors(
                                contentColor = LoginMint,
                            ),
                        border = androidx.compose.foundation.BorderStroke(1.dp, LoginMint),
                    ) {
                        Text(text = "登录")
                    }
                }

                // Password form. It uses the same phone state as the SMS form, so switching panels
                // keeps the typed number.
                if (showPasswordPanel) {
                    // This gap is 8dp, smaller than the SMS form's 24dp top spacer.
                    Spacer(modifier = Modifier.height(8.dp))
                    // Same digit filter and 11-character cap as the SMS phone field, applied to
                    // the shared value.
                    AppOutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("手机号") },
                        placeholder = { Text("请输入手机号") },
                        isError = passwordFormVisible,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = LoginTextPrimary,
                                unfocusedTextColor = LoginTextPrimary,
                                focusedBorderColor = LoginMint,
                                unfocusedBorderColor = LoginTextSecondary.copy(alpha = 0.5f),
                                cursorColor = LoginMint,
                                focusedLabelColor = LoginMint,
                                unfocusedLabelColor = LoginTextSecondary,
                            ),
                    )
                    // Separates the phone field from the password field.
                    Spacer(modifier = Modifier.height(12.dp))
                    // Any edit that would make the text longer than 64 characters is rejected
                    // whole, not truncated. Pasting 70 characters leaves the previous password
                    // unchanged.
                    AppOutlinedTextField(
                        value = passwordLogin,
                        onValueChange = {
                            if (it.length <= 64) passwordLogin = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("密码") },
                        isError = passwordFormVisible,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = LoginTextPrimary,
                                unfocusedTextColor = LoginTextPrimary,
                                focusedBorderColor = LoginMint,
                                unfocusedBorderColor = LoginTextSecondary.copy(alpha = 0.5f),
                                cursorColor = LoginMint,
                                focusedLabelColor = LoginMint,
                                unfocusedLabelColor = LoginTextSecondary,
                            ),
                    )
                    // Spacing above the password login button.
                    Spacer(modifier = Modifier.height(16.dp))
                    // The phone is trimmed before sending. Because the field already holds only
                    // digits, trim leaves it unchanged. The password is sent as typed, with no
                    // trimming.
                    Button(
                        onClick = {
                            if (needAgreement(context, agreedToTerms)) return@Button
                            viewModel.loginPassword(phone.trim(), passwordLogin)
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                        enabled = !uiState.isLoading && phone.length == 11 && passwordLogin.length >= 6,
                        shape = RoundedCornerShape(24.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = LoginMint,
                                contentColor = LoginOnMint,
                            ),
                    ) {
                        // The button is enabled only for an 11-digit phone, a password of at least
                        // 6 characters and no load in progress.
                        Text(text = "登录")
                    }
                }

                // 表單正下方：有錯才顯示一行（Surface+錯誤圖標）；面板展開時預留高度
                LoginFormErrorLine(
                    message = error,
                    alwaysReserveHeight = showSmsPanel || showPasswordPanel,
                )
                // Spacing between the error slot and the agreement row.
                Spacer(modifier = Modifier.height(24.dp))
                // 用户协议与隐私政策（须勾选同意）
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This checkbox is the only thing that changes agreedToTerms, and every
                    // needAgreement gate reads that value at click time.
                    Checkbox(
                        checked = agreedToTerms,
                        onCheckedChange = { agreedToTerms = it },
                        colors =
                            CheckboxDefaults.colors(
                                checkedColor = LoginMint,
                                uncheckedColor = LoginTextSecondary,
                                checkmarkColor = LoginOnMint,
                            ),
                    )
                    // The inline sentence is built from separate Texts so that each bracketed
                    // title can carry its own click handler and color.
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "我已阅读并同意",
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The link is clickable and tinted only when the caller supplied a
                        // handler. Otherwise it looks like the surrounding text.
                        Text(
                            text = "《用户协议》",
                            modifier = if (onUserAgreement != null) Modifier.clickable(onClick = onUserAgreement) else Modifier,
                            color = if (onUserAgreement != null) LoginMint else LoginTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "和",
                            color = LoginTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Same optional-handler rule as the user agreement link.
                        Text(
                            text = "《隐私政策》",
                            modifier = if (onPrivacyPolicy != null) Modifier.clickable(onClick = onPrivacyPolicy) else Modifier,
                            color = if (onPrivacyPolicy != null) LoginMint else LoginTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Bottom margin above the navigation bar padding applied by the outer column.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/** 若未勾选协议则 Toast 提示并返回 true（调用方应 return） */
private fun needAgreement(context: Context, agreed: Boolean): Boolean {
    // Returns true after showing the centred toast, so each caller does `if (needAgreement(...))
    // return` and stops the action. Returns false when the box is ticked, and then has no side
    // effect.
    if (!agreed) {
        context.toastCenter("请先阅读并同意《用户协议》和《隐私政策》")
        return true
    }
    return false
}
