package com.norvotia.followread.ui.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.norvotia.followread.ui.player.FunctionOnSuccessListener
import com.norvotia.followread.ui.player.RawZhTextFailureListener
import com.norvotia.followread.ui.player.RawZhTextSuccessHandler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.sqrt

/** One scan's outcome; a failed scan has [error] set and no image, text or crop. */
internal data class BookPageScanResult(
    val error: String?,
    val source: Bitmap?,
    val ocrText: String,
    val crop: Bitmap?,
    val cropHint: String?,
)

/** The Chinese recogniser also reads Latin script, so one recogniser covers mixed pages. */
internal fun createChineseTextRecognizer(): TextRecognizer =
    TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

internal suspend fun TextRecognizer.processSuspend(image: InputImage): Text =
    suspendCancellableCoroutine { cont ->
        process(image)
            .addOnSuccessListener(FunctionOnSuccessListener(RawZhTextSuccessHandler(cont)))
            .addOnFailureListener(RawZhTextFailureListener(cont))
    }

/** The image at [uri], turned upright by its EXIF orientation. */
internal fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: error("无法读取图片")
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull()
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
}

/** The recognised text, one line per text line and a blank line between blocks. */
internal fun visionTextToPlain(text: Text): String =
    text.textBlocks.joinToString("\n\n") { block -> block.lines.joinToString("\n") { it.text } }.trim()

/** The boxes of the recognised text lines, in the image's pixels. */
internal fun collectTextBoundingBoxes(text: Text): List<Rect> =
    text.textBlocks.flatMap { it.lines }.mapNotNull { it.boundingBox }

// A strip must span at least this share of the page in its narrow direction to count as an illustration.
private const val MIN_STRIP_FRACTION = 0.2

/**
 * The illustration candidate of a text + picture page: the full-width bands between, above and below the
 * text lines and the full-height bands beside them, each at least a fifth of the page, and of these the one
 * with the most colour. Null when there is no text to place the bands by, or no band is large enough.
 */
internal fun suggestIllustrationCrop(bitmap: Bitmap, boxes: List<Rect>): Rect? {
    if (boxes.isEmpty()) return null
    val w = bitmap.width
    val h = bitmap.height
    val margin = (minOf(w, h) / 100).coerceAtLeast(2)
    val rowsWithText = BooleanArray(h)
    val colsWithText = BooleanArray(w)
    for (b in boxes) {
        for (y in (b.top - margin).coerceAtLeast(0) until (b.bottom + margin).coerceAtMost(h)) rowsWithText[y] = true
        for (x in (b.left - margin).coerceAtLeast(0) until (b.right + margin).coerceAtMost(w)) colsWithText[x] = true
    }
    val strips = freeRuns(rowsWithText).filter { (a, b) -> b - a >= h * MIN_STRIP_FRACTION }.map { (a, b) -> Rect(0, a, w, b) } +
        freeRuns(colsWithText).filter { (a, b) -> b - a >= w * MIN_STRIP_FRACTION }.map { (a, b) -> Rect(a, 0, b, h) }
    return strips.maxByOrNull { colourfulness(bitmap, it) }
}

// Runs of false in [used] as [start, end) pairs.
private fun freeRuns(used: BooleanArray): List<Pair<Int, Int>> {
    val runs = mutableListOf<Pair<Int, Int>>()
    var start = -1
    for (i in 0..used.size) {
        val free = i < used.size && !used[i]
        if (free && start < 0) start = i
        if (!free && start >= 0) { runs += start to i; start = -1 }
    }
    return runs
}

// Hasler and Süsstrunk's colourfulness of [r], from a grid of at most about 40 000 samples.
private fun colourfulness(bitmap: Bitmap, r: Rect): Double {
    val step = sqrt(r.width().toDouble() * r.height() / 40_000).toInt().coerceAtLeast(1)
    var n = 0; var sRg = 0.0; var sYb = 0.0; var qRg = 0.0; var qYb = 0.0
    for (y in r.top until r.bottom step step) for (x in r.left until r.right step step) {
        val p = bitmap.getPixel(x, y)
        val rg = (Color.red(p) - Color.green(p)).toDouble()
        val yb = 0.5 * (Color.red(p) + Color.green(p)) - Color.blue(p)
        sRg += rg; sYb += yb; qRg += rg * rg; qYb += yb * yb; n++
    }
    if (n == 0) return 0.0
    val mRg = sRg / n; val mYb = sYb / n
    val sd = sqrt((qRg / n - mRg * mRg).coerceAtLeast(0.0) + (qYb / n - mYb * mYb).coerceAtLeast(0.0))
    return sd + 0.3 * sqrt(mRg * mRg + mYb * mYb)
}

internal fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap =
    Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
