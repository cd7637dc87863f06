package com.norvotia.followread.ui.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File

/** The texts of up to [n] sentences around [index] (the current one first): the subtitles the image may show. */
internal fun buildExpectedSubtitleTexts(segments: List<Segment>, index: Int, n: Int): List<String> {
    if (segments.isEmpty() || n <= 0) return emptyList()
    val center = index.coerceIn(0, segments.lastIndex)
    return (0 until segments.size).sortedBy { kotlin.math.abs(it - center) }.take(n)
        .map { segments[it].text.trim() }.filter { it.isNotEmpty() }
}

private suspend fun recognizeLatin(recognizer: TextRecognizer, image: InputImage): Text =
    suspendCancellableCoroutine { cont ->
        recognizer.process(image)
            .addOnSuccessListener(FunctionOnSuccessListener(LatinResultResumer(cont)))
            .addOnFailureListener(LatinResultFailure(cont))
    }

private suspend fun recognizeZh(recognizer: TextRecognizer, image: InputImage): Text =
    suspendCancellableCoroutine { cont ->
        recognizer.process(image)
            .addOnSuccessListener(FunctionOnSuccessListener(ZhResultResumer(cont)))
            .addOnFailureListener(ZhResultFailure(cont))
    }

private fun Text.ocrLines(): List<OcrLine> =
    textBlocks.flatMap { it.lines }.mapNotNull { line -> line.boundingBox?.let { OcrLine(line.text, it) } }

// Letters, digits and CJK only, lower case: OCR spacing and punctuation do not count.
private fun normalizeForMatch(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

// Dice similarity of character bigrams (single characters for one-letter strings).
private fun similarity(a: String, b: String): Double {
    fun grams(s: String) = if (s.length < 2) listOf(s) else s.windowed(2)
    val ga = grams(a).groupingBy { it }.eachCount().toMutableMap()
    val gb = grams(b)
    var common = 0
    for (g in gb) { val c = ga[g] ?: 0; if (c > 0) { common++; ga[g] = c - 1 } }
    return 2.0 * common / (grams(a).size + gb.size)
}

/**
 * Finds burnt-in subtitle lines in the image at [uri] with ML Kit text recognition (Latin and Chinese),
 * paints each over with the colour around it and writes the result to a new app file. A line counts as
 * a subtitle when it resembles one of [expected]; when none does, the lines in the lower third count.
 * [debugOverlay] also outlines the erased boxes in red. Null when no subtitle line is found or the image
 * cannot be read.
 */
internal suspend fun eraseSubtitleQuickBeta(
    context: Context,
    uri: Uri,
    debugOverlay: Boolean,
    expected: List<String>,
): Uri? {
    val bitmap = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }?.copy(Bitmap.Config.ARGB_8888, true) ?: return null
    val image = InputImage.fromBitmap(bitmap, 0)
    val latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val zh = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    val lines = try {
        recognizeLatin(latin, image).ocrLines() + recognizeZh(zh, image).ocrLines()
    } catch (e: Exception) {
        Log.w("SubtitleErase", "text recognition failed", e)
        return null
    } finally {
        latin.close()
        zh.close()
    }
    val wanted = expected.map(::normalizeForMatch).filter { it.isNotEmpty() }
    val matching = lines.filter { line ->
        val t = normalizeForMatch(line.text)
        t.isNotEmpty() && wanted.any { w -> w.contains(t) && t.length >= 3 || similarity(t, w) >= 0.5 }
    }
    val subtitles = matching.ifEmpty { lines.filter { it.rect.centerY() > bitmap.height * 2 / 3 } }
    Log.d("SubtitleErase", "lines=${lines.joinToString(" | ", transform = OcrLineText)} erased=${subtitles.size}")
    if (subtitles.isEmpty()) return null
    return withContext(Dispatchers.Default) {
        val canvas = Canvas(bitmap)
        val fill = Paint()
        for (line in subtitles) {
            val pad = (line.rect.height() / 4).coerceAtLeast(2)
            val r = Rect(line.rect.left - pad, line.rect.top - pad, line.rect.right + pad, line.rect.bottom + pad)
            r.intersect(0, 0, bitmap.width, bitmap.height)
            fill.color = surroundingColor(bitmap, r)
            canvas.drawRect(r, fill)
            if (debugOverlay) {
                canvas.drawRect(r, Paint().apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.RED })
            }
        }
        val out = File(segmentIllustrationDir(context), "cleaned_${System.currentTimeMillis()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        Uri.fromFile(out)
    }
}

// Mean colour of a 3-pixel ring just outside [r] (clipped to the image).
private fun surroundingColor(bitmap: Bitmap, r: Rect): Int {
    var sr = 0L; var sg = 0L; var sb = 0L; var n = 0L
    fun take(x: Int, y: Int) {
        if (x !in 0 until bitmap.width || y !in 0 until bitmap.height) return
        val p = bitmap.getPixel(x, y)
        sr += Color.red(p); sg += Color.green(p); sb += Color.blue(p); n++
    }
    for (d in 1..3) {
        for (x in r.left - d..r.right + d) { take(x, r.top - d); take(x, r.bottom + d) }
        for (y in r.top..r.bottom) { take(r.left - d, y); take(r.right + d, y) }
    }
    return if (n == 0L) Color.BLACK else Color.rgb((sr / n).toInt(), (sg / n).toInt(), (sb / n).toInt())
}
