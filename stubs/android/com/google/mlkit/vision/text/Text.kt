// STAND-IN for ML Kit text recognition (com.google.mlkit:text-recognition and -chinese), whose recogniser
// is native code that cannot load on the JVM. Only the classes and members the app calls: the recogniser
// client (TextRecognition.getClient, TextRecognizer.process/close), the Latin and Chinese options, and the
// result Text with its blocks, lines and bounding boxes. process() hands the image on to Debian's
// `tesseract` (packages tesseract-ocr, -eng, -chi-sim) and builds the result from its TSV output, so the
// lines and boxes come from the image itself. The result is delivered through play-services Tasks (real).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizerOptionsInterface {
    /** Stand-in only: the tesseract language list (-l) this script maps to. */
    val tesseractLanguages: String
}

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer(options.tesseractLanguages)
}

private val ocrExecutor = Executors.newCachedThreadPool { r -> Thread(r, "tesseract-ocr").apply { isDaemon = true } }

private class TesseractRecognizer(private val languages: String) : TextRecognizer {
    @Volatile private var closed = false

    override fun process(image: InputImage): Task<Text> {
        check(!closed) { "This detector is already closed!" }
        // Pixels are read on the caller's thread; tesseract runs on a worker.
        val ppm = writePpm(image.uprightBitmap())
        return Tasks.call(ocrExecutor) {
            try { recognise(ppm) } finally { ppm.delete() }
        }
    }

    override fun close() { closed = true }

    private fun recognise(ppm: File): Text {
        val builder = ProcessBuilder("tesseract", ppm.absolutePath, "stdout", "-l", languages, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // One thread: tesseract's OpenMP threads spin and run many times slower on a busy machine.
        builder.environment()["OMP_THREAD_LIMIT"] = "1"
        val process = builder.start()
        val tsv = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); error("tesseract timed out") }
        check(process.exitValue() == 0) { "tesseract failed with exit code ${process.exitValue()}" }
        return parseTsv(tsv)
    }
}

/** Binary PPM (P6), alpha composed over white: tesseract reads it through leptonica. */
private fun writePpm(bitmap: Bitmap): File {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    val out = ByteArray(w * h * 3)
    for (i in pixels.indices) {
        val p = pixels[i]
        val a = Color.alpha(p)
        out[i * 3] = ((Color.red(p) * a + 255 * (255 - a)) / 255).toByte()
        out[i * 3 + 1] = ((Color.green(p) * a + 255 * (255 - a)) / 255).toByte()
        out[i * 3 + 2] = ((Color.blue(p) * a + 255 * (255 - a)) / 255).toByte()
    }
    val file = File.createTempFile("mlkit-ocr", ".ppm")
    file.outputStream().use { it.write("P6\n$w $h\n255\n".toByteArray(Charsets.US_ASCII)); it.write(out) }
    return file
}

private class Word(val block: Int, val par: Int, val line: Int, val text: String, val box: Rect)

/** TSV columns: level page block par line word left top width height conf text; words are level 5. */
private fun parseTsv(tsv: String): Text {
    val words = tsv.lineSequence().drop(1).mapNotNull { row ->
        val c = row.split('\t')
        if (c.size < 12 || c[0] != "5") return@mapNotNull null
        val text = c[11].trim()
        if (text.isEmpty()) return@mapNotNull null
        val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
        Word(c[2].toInt(), c[3].toInt(), c[4].toInt(), text, Rect(l, t, l + w, t + h))
    }.toList()
    val blocks = words.groupBy { it.block }.values.map { blockWords ->
        val lines = blockWords.groupBy { it.par to it.line }.values.map { lineWords ->
            Text.Line(joinWords(lineWords.map { it.text }), union(lineWords.map { it.box }))
        }
        Text.TextBlock(lines.joinToString("\n") { it.text }, union(blockWords.map { it.box }), lines)
    }
    return Text(blocks.joinToString("\n") { it.text }, blocks)
}

/** Words are spaced as written, except between two CJK characters (tesseract splits Chinese per character). */
private fun joinWords(words: List<String>): String = buildString {
    for (w in words) {
        if (isNotEmpty() && !(isCjk(last()) && isCjk(w.first()))) append(' ')
        append(w)
    }
}

private fun isCjk(ch: Char) = Character.UnicodeScript.of(ch.code).let {
    it == Character.UnicodeScript.HAN || it == Character.UnicodeScript.HIRAGANA || it == Character.UnicodeScript.KATAKANA
} || ch in '\u3000'..'\u303f' || ch in '\uff00'..'\uffef'

private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).also { r -> boxes.forEach { r.union(it) } }
