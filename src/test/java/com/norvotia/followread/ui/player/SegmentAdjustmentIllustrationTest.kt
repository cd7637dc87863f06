package com.norvotia.followread.ui.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.SegmentIllustrationStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A sentence's illustration picked from the gallery, with the burnt-in subtitle found and erased by OCR. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SegmentAdjustmentIllustrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @get:Rule
    val dump = dumpOnFailure(compose)

    /** A light picture with the sentence's subtitle drawn in black along its bottom. */
    private fun frameWithSubtitle(text: String): File {
        val bitmap = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(235, 235, 225))
        canvas.drawRect(250f, 60f, 550f, 260f, Paint().apply { color = Color.rgb(120, 170, 220) })
        canvas.drawText(text, 110f, 390f, Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true })
        return File(app.cacheDir, "frame.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun darkPixelsInSubtitleBand(file: File): Int {
        val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }
        return (330 until 410).sumOf { y -> (100 until 700).count { x -> Color.red(bitmap.getPixel(x, y)) < 100 } }
    }

    @Test
    fun aPickedIllustrationGetsItsSubtitleErasedAndApplyOriginalKeepsTheOriginal() = runBlocking<Unit> {
        val material = seedSegmentLesson(backend, "Illustrated lesson", listOf("Hello world again", "A second sentence."))
        val frame = frameWithSubtitle("Hello world again")
        val activity = openSegmentAdjustment(compose, "Illustrated lesson")
        compose.waitFor { !compose.shows("精听理解") && compose.shows("本句配图（拍照/相册）") }
        compose.onNodeWithText("本句配图（拍照/相册）").performClick()
        compose.waitForText("从相册选择")
        compose.onNodeWithText("从相册选择").performClick()
        compose.waitForIdle()

        // The host's part: the photo picker returns the image.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(frame)))
        compose.waitFor(90_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("保留原图")).fetchSemanticsNodes().isNotEmpty() }

        val dir = File(app.filesDir, "segment_illustrations")
        val cleaned = dir.listFiles()!!.single { it.name.startsWith("cleaned_") }
        val original = dir.listFiles()!!.single { it.name.startsWith("segment_") }
        assertTrue(darkPixelsInSubtitleBand(original) > 500)
        assertEquals(0, darkPixelsInSubtitleBand(cleaned))

        compose.onNodeWithText("保留原图").performClick()
        compose.waitForText("更换配图（拍照/相册）")
        compose.waitFor { compose.onAllNodes(hasContentDescription("已配置配图")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("保存").performClick()
        val store = SegmentIllustrationStore(app)
        compose.waitFor { runBlocking { store.getMaterialMap(material.publicId) }.isNotEmpty() }
        assertEquals(mapOf(material.segmentIds[0] to Uri.fromFile(original)), store.getMaterialMap(material.publicId))
    }
}
