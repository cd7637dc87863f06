/*
 * Shows a demo screen that turns a book-page photo into recognized text and a heuristically
 * cropped illustration. The user either takes a photo, with a camera-permission request first when
 * needed, or picks one from the gallery. Every path ends with a content Uri handed to runScan
 * inside a coroutine. runScan decodes the bitmap, runs the shared text recognizer, derives a crop
 * from the text boxes, and packs the outcome or an error message into a BookPageScanResult.
 * applyResult then copies that result into the screen's state, and the column below renders
 * whichever parts are present.
 */
package com.norvotia.followread.ui.demo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BookPageScanDemoScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One recognizer lives for the whole time the screen is in composition. remember keeps
    // recomposition from creating a new one, and the DisposableEffect below closes it when the
    // screen leaves composition.
    val recognizer = remember { createChineseTextRecognizer() }
    DisposableEffect(Unit) {
        onDispose { recognizer.close() }
    }

    // While this is true, both buttons are disabled and the progress row shows, so the buttons can
    // start only one scan at a time.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The previous source, text and crop stay on screen during a new scan and are replaced
    // together only when applyResult runs.
    var sourceBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var ocrText by remember { mutableStateOf("") }
    var cropBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var cropHint by remember { mutableStateOf<String?>(null) }
    // This uses rememberSaveable because the camera app runs in another activity, and this one may
    // be recreated before the result comes back. A Uri is Parcelable, so it survives in the saved
    // state and the TakePicture callback can still find it.
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Replaces all five display fields together, so a failed result (no source, empty text, no
    // crop) clears what an earlier successful scan showed.
    fun applyResult(result: BookPageScanResult) {
        error = result.error
        sourceBitmap = result.source
        ocrText = result.ocrText
        cropBitmap = result.crop
        cropHint = result.cropHint
    }

    // A null uri means the user closed the picker without choosing, and nothing changes.
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The coroutine belongs to the composition's scope, so it is cancelled if the screen
        // leaves composition mid-scan.
        scope.launch {
            working = true
            error = null
            cropHint = null
            // runScan catches Exception itself and returns it as an error result, so working is
            // reset on the next line in that case too.
            val result = runScan(context, uri, recognizer)
            working = false
            applyResult(result)
        }
    }

    val takePicture = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { ok ->
        val uri = pendingCameraUri
        pendingCameraUri = null
        // ok is false when the camera app saved no picture, and then the file behind the Uri is
        // not scanned.
        if (ok && uri != null) {
            scope.launch {
                working = true
                error = null
                cropHint = null
                val result = runScan(context, uri, recognizer)
                working = false
                applyResult(result)
            }
        }
    }

    // Runs only when launchCamera found the permission missing. On grant, it repeats
    // launchCamera's file and Uri setup and opens the camera.
    val requestCameraPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            error = "需要相机权限才能拍照"
            return@rememberLauncherForActivityResult
        }
        // A timestamped name in cacheDir gives each capture its own file. The FileProvider
        // authority is built from the package name and has to match a provider the app declares,
        // otherwise getUriForFile throws.
        val file = File(context.cacheDir, "book_scan_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        // Stored before launching so the TakePicture callback knows which file was written.
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    // Takes a photo directly when the camera permission is granted, otherwise asks for it first.
    fun launchCamera() {
        // Clears a stale message, such as an earlier permission denial, before trying again.
        error = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val file = File(context.cacheDir, "book_scan_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            pendingCameraUri = uri
            takePicture.launch(uri)
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(title = "绘本页识别 Demo", onBack = onBack)
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(
                    horizontal = AppVisualTokens.screenHorizontalPadding,
                    vertical = AppVisualTokens.screenVerticalPadding,
                )
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Static note telling the user which OCR languages are used and which page layout the
            // crop heuristic expects.
            Text(
                text = "使用 ML Kit 中英文识别提取文字；插图区域用「文字框外最大条带 + 色彩丰富度」启发式裁剪，仅适合常见「文+图」分栏版式，透视或横拍可能需先转正照片。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while working so a second capture or pick cannot start a parallel scan.
                Button(
                    onClick = {
                        launchCamera()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !working,
                ) {
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    Text("拍照")
                }
                // error and cropHint are cleared as soon as the picker opens, and the coroutine
                // clears them again once a Uri arrives.
                Button(
                    onClick = {
                        error = null
                        cropHint = null
                        pickImage.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !working,
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    Text("相册")
                }
            }

            Spacer(Modifier.height(12.dp))
            if (working) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                    Text("识别中…", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Shown in the error color. It is set either by a permission denial or by a failed
            // runScan.
            error?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // cropHint is null after a failure and otherwise holds one of the three messages
            // chosen in runScan.
            cropHint?.let { hint ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            sourceBitmap?.let { bmp ->
                Spacer(Modifier.height(16.dp))
                Text("原图（已按 EXIF 转正）", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                // ContentScale.Fit scales the whole bitmap into the fixed 220dp height without
                // cutting it. For example, a 3000x4000 photo is drawn 165dp wide, leaving side
                // margins in a wider column.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            // isNotBlank hides this section when OCR found nothing or only whitespace.
            if (ocrText.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                Text("识别文案", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = ocrText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Null when no crop was suggested or the scan failed; the hint above tells which.
            cropBitmap?.let { bmp ->
                Spacer(Modifier.height(16.dp))
                Text("裁剪出的插图区域（启发式）", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Decodes the image, runs OCR on it and derives a heuristic illustration crop; failures become an error result.
private suspend fun runScan(
    context: Context,
    uri: Uri,
    recognizer: TextRecognizer,
): BookPageScanResult =
    try {
        // Decoding runs off the main thread. This same bitmap is shown as the source and fed to
        // OCR, so the text boxes and the crop rectangle share its pixel coordinates.
        val bitmap = withContext(Dispatchers.IO) {
            decodeBitmapFromUri(context, uri)
        }
        // Rotation 0 tells ML Kit the bitmap is already upright, so any orientation correction has
        // to happen during decoding.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        val text = withContext(Dispatchers.IO) {
            recognizer.processSuspend(inputImage)
        }
        // One recognition result feeds both the plain string and the box list, so recognition runs
        // once per scan.
        val ocr = visionTextToPlain(text)
        val boxes = collectTextBoundingBoxes(text)
        // A null cropRect means the heuristic found no suitable region, and no crop is made.
        val cropRect = suggestIllustrationCrop(bitmap, boxes)
        val crop = if (cropRect != null) {
            cropBitmap(bitmap, cropRect)
        } else {
            null
        }
        // The checks run in order, so an empty box list always gives the no-text message even if a
        // crop was produced. For example, 7 boxes and a crop give a hint that mentions 7 text
        // boxes, while 7 boxes and no crop suggest straightening the page or trying another image.
        val hint = when {
            boxes.isEmpty() -> "未检测到文字框，无法推断插图区域。"
            crop == null ->
                "未找到足够大的「文字外侧」区域，可尝试更正对页面或换一张图。"

            else ->
                "检测到 ${boxes.size} 个文字框，已选色彩最丰富的一块条带作为插图候选。"
        }
        BookPageScanResult(
            error = null,
            source = bitmap,
            ocrText = ocr,
            crop = crop,
            cropHint = hint,
        )
    } catch (e: Exception) {
        // Any exception thrown while decoding, recognizing or cropping lands here. Its message, or
        // a generic fallback when it has none, becomes the error, and all other fields are
        // emptied.
        BookPageScanResult(
            error = e.message ?: "处理失败",
            source = null,
            ocrText = "",
            crop = null,
            cropHint = null,
        )
    }
