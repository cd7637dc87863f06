package com.norvotia.followread.ui.feedback

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

private const val MAX_FEEDBACK_LENGTH = 500

@Composable
fun FeedbackScreen(
    viewModel: FeedbackViewModel,
    onBack: () -> Unit
) {
    // Plain remember keeps these only while the screen stays in composition. An activity
    // recreation, such as a rotation, starts the form empty.
    var content by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var contact by remember { mutableStateOf("") }
    rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val submitState by viewModel.submitState.collectAsState()
    // GetContent delivers null when the picker is cancelled, so cancelling also clears an image
    // chosen earlier.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        imageUri = uri
    }
    val inputShape = RoundedCornerShape(AppVisualTokens.choiceOptionRadius)
    val cardShape = RoundedCornerShape(AppVisualTokens.cardRadius)
    // Primary colour at 10% alpha, used as both shadow colours so the card shadows are tinted
    // rather than grey.
    val mintSoft = AppVisualTokens.primary.copy(alpha = 0.10f)

    // Keyed on both messages, so a new message restarts this effect. showSnackbar suspends until
    // the snackbar is dismissed or times out, so the clearing below runs only after it is gone. If
    // a key changes first, the pending steps are cancelled.
    LaunchedEffect(submitState.successMessage, submitState.errorMessage) {
        submitState.successMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearSubmitMessage()
            // Inputs are reset only on success, so after an error the user keeps the typed text,
            // image and contact to retry.
            content = ""
            imageUri = null
            contact = ""
        }
        submitState.errorMessage?.let { error ->
            snackbarHostState.showSnackbar(error)
            viewModel.clearSubmitMessage()
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(
                title = "问题与意见反馈",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppVisualTokens.screenHorizontalPadding,
                    vertical = AppVisualTokens.screenVerticalPadding
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.shadow(
                    elevation = 6.dp,
                    shape = cardShape,
                    ambientColor = mintSoft,
                    spotColor = mintSoft
                ),
                color = AppVisualTokens.cardBackground,
                shape = RoundedCornerShape(AppVisualTokens.cardRadius),
                shadowElevation = AppVisualTokens.cardShadowElevation
            ) {
                FeedbackTextSection(
                    shape = inputShape,
                    content = content,
                    onContentChange = { content = it }
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Surface(
                modifier = Modifier.shadow(
                    elevation = 6.dp,
                    shape = cardShape,
                    ambientColor = mintSoft,
                    spotColor = mintSoft
                ),
                color = AppVisualTokens.cardBackground,
                shape = RoundedCornerShape(AppVisualTokens.cardRadius),
                shadowElevation = AppVisualTokens.cardShadowElevation
            ) {
                FeedbackImageSection(
                    imagePicker = imagePicker,
                    imageUri = imageUri,
                    onImageUriChange = { imageUri = it }
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Surface(
                modifier = Modifier.shadow(
                    elevation = 6.dp,
                    shape = cardShape,
                    ambientColor = mintSoft,
                    spotColor = mintSoft
                ),
                color = AppVisualTokens.cardBackground,
                shape = RoundedCornerShape(AppVisualTokens.cardRadius),
                shadowElevation = AppVisualTokens.cardShadowElevation
            ) {
                FeedbackContactSection(
                    shape = inputShape,
                    contact = contact,
                    onContactChange = { contact = it }
                )
            }

            Spacer(modifier = Modifier.height(22.dp))

            Button(
                onClick = {
                    viewModel.submitFeedback(
                        content = content,
                        imageUri = imageUri,
                        contact = contact
                    )
                },
                enabled = !submitState.inProgress && content.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(AppVisualTokens.choiceOptionRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppVisualTokens.primary,
                    contentColor = Color.White,
                    disabledContainerColor = AppVisualTokens.primary.copy(alpha = 0.30f),
                    disabledContentColor = Color.White.copy(alpha = 0.92f)
                )
            ) {
                // The button label follows submitState, so it can show progress while the request
                // runs.
                FeedbackSubmitButtonContent(
                    childState = submitState
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "我们会认真阅读每一条反馈，感谢你的支持。",
                color = AppVisualTokens.caption,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        }
    }
}
