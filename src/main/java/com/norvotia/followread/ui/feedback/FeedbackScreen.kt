/*
 * Builds a feedback form with three cards: a required text field, an optional screenshot picked
 * from the device, and an optional contact field, followed by a submit button. The form values
 * live in this screen's composition and reach each section as a value plus a change callback, so
 * the sections hold no state of their own. Submitting hands the current values to the view model,
 * whose submit state drives the button's enabled flag, a spinner, and the snackbars. After a
 * success message is shown, the form is cleared; after an error, the input is kept so the user can
 * resend.
 */
package com.norvotia.followread.ui.feedback

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Shape
import coil.compose.AsyncImage
import androidx.compose.ui.unit.dp
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * Upper bound in characters, shared by the truncation in the text field and the counter under it.
 */
private const val MAX_FEEDBACK_LENGTH = 500

@Composable
fun FeedbackScreen(
    viewModel: FeedbackViewModel,
    onBack: () -> Unit
) {
    // Plain remember keeps the draft only while this screen stays in the composition, and the
    // three values are reset together on success.
    var content by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var contact by remember { mutableStateOf("") }
    rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Collected as Compose state, so each new submit state recomposes the button and restarts the
    // message effect below.
    val submitState by viewModel.submitState.collectAsState()
    // GetContent hands back null when the user backs out of the picker. The button that opens it
    // is shown only when no image is set, so a cancel leaves the selection empty rather than
    // dropping an existing one.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        imageUri = uri
    }
    val inputShape = RoundedCornerShape(AppVisualTokens.choiceOptionRadius)
    val cardShape = RoundedCornerShape(AppVisualTokens.cardRadius)
    // Primary colour at 10% alpha, used as both shadow colours so the card shadows stay faint and
    // tinted.
    val mintSoft = AppVisualTokens.primary.copy(alpha = 0.10f)

    // Keyed on both messages, so the effect restarts whenever either one changes. A restart
    // cancels a snackbar that is still waiting.
    LaunchedEffect(submitState.successMessage, submitState.errorMessage) {
        submitState.successMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only after the user has seen it. A later message with the same text then changes the
            // key again and is shown.
            viewModel.clearSubmitMessage()
            // The form is reset only on success. The error branch keeps the user's input.
            content = ""
            imageUri = null
            contact = ""
        }
        // Both branches are checked in turn, so a state that carries both messages shows the
        // success snackbar first and then the error one.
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
            // Each of the three cards uses the same shadow, colour and shape. Only the section
            // inside differs.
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

            // The button is disabled while a request is running, so a second tap cannot send a
            // duplicate. It is also disabled for blank text: "   " has a length of 3 but counts as
            // blank, so it cannot be sent.
            Button(
                onClick = {
                    viewModel.submit(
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
                // The button reads the same submit state as its enabled check, so the spinner and
                // the disabled look switch together.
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

@Composable
private fun FeedbackTextSection(shape: Shape, content: String, onContentChange: (String) -> Unit) {
    // Pasting 620 characters into an empty field keeps the first 500, and the counter then reads
    // 500/500.
    FeedbackSectionColumn("问题和意见") {
        // Input past MAX_FEEDBACK_LENGTH is cut off.
        OutlinedTextField(
            value = content,
            onValueChange = { onContentChange(it.take(MAX_FEEDBACK_LENGTH)) },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            shape = shape,
            placeholder = ComposableSingletonsFeedbackScreenKt.lambda_1,
        )
        // Length counts UTF-16 units, the same unit that take() uses, so the counter and the
        // cut-off always agree. align is available because FeedbackSectionColumn runs its content
        // in a ColumnScope.
        Text(
            "${content.length}/$MAX_FEEDBACK_LENGTH",
            modifier = Modifier.align(Alignment.End).padding(top = 4.dp),
            color = AppVisualTokens.caption,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun FeedbackImageSection(
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    imageUri: Uri?,
    onImageUriChange: (Uri?) -> Unit,
) {
    FeedbackSectionColumn("截图（选填）") {
        // The section switches between a picker button and a preview based only on whether a URI
        // is held.
        if (imageUri == null) {
            // The MIME filter limits the system picker to images of any type.
            OutlinedButton(onClick = { imagePicker.launch("image/*") }) { Text("添加图片") }
        } else {
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.size(96.dp)) {
                    // Coil loads the content URI itself, so the screen never reads the file. The
                    // fixed 96dp size keeps the preview from stretching the card.
                    AsyncImage(model = imageUri, contentDescription = "已选图片", modifier = Modifier.size(96.dp))
                }
                // Clearing sends null up to the screen, which brings the picker button back on the
                // next composition.
                IconButton(onClick = { onImageUriChange(null) }, content = ComposableSingletonsFeedbackScreenKt.lambda_2)
            }
        }
    }
}

@Composable
private fun FeedbackContactSection(shape: Shape, contact: String, onContactChange: (String) -> Unit) {
    FeedbackSectionColumn("联系方式（选填）") {
        // The raw value is passed through without trimming or a length limit. singleLine keeps
        // Enter from adding a newline.
        OutlinedTextField(
            value = contact,
            onValueChange = onContactChange,
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            singleLine = true,
            placeholder = ComposableSingletonsFeedbackScreenKt.lambda_3,
        )
    }
}

@Composable
private fun FeedbackSubmitButtonContent(childState: FeedbackSubmitState) {
    // The 20dp spinner fits inside the 50dp button, so the button keeps its height while a request
    // runs.
    if (childState.inProgress) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("提交")
    }
}

/** A section's padded column under its title. */
@Composable
private fun FeedbackSectionColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Every section gets the same 16dp inner padding and a 10dp gap under its title, so spacing
    // changes here apply to all three cards.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(title, color = AppVisualTokens.heading, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(10.dp))
        content()
    }
}
