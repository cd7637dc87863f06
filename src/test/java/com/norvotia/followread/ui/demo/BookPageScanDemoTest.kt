/*
 * Checks the book-page scan demo with native graphics, so real bitmaps are drawn and decoded. png
 * renders a 900×1200 white page and saves it as PNG. scan logs in, opens the demo route, taps the
 * gallery button and answers the picker with the file's URI, then waits for the original image to
 * show. One test draws two lines of text above a coloured block and expects recognised text plus a
 * cropped illustration; the other draws a page with no text and expects the no-text message with
 * neither result section shown.
 */
package com.norvotia.followread.ui.demo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.ui.player.logInAs
import com.norvotia.followread.ui.player.openInMainActivity
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The book-page scan demo, reached by its route: a picked page's text is recognised and its illustration cropped. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookPageScanDemoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    /**
     * The white fill comes before the caller's drawing, so any area the caller leaves unpainted
     * stays white.
     */
    private fun png(name: String, draw: Canvas.() -> Unit): File {
        val bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.draw()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        return File(app.cacheDir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Opens the demo and picks [page] from the gallery (the host's part: the picker returns the file). */
    private fun scan(page: File) {
        logInAs(backend, "13500000004")
        // The block passed here waits for Home before the demo route is opened.
        val activity = openInMainActivity(Route.BookPageScanDemo.path) { compose.waitFor { compose.shows("每日打卡") } }
        compose.waitFor { compose.shows("相册") }
        compose.onNodeWithText("相册").performClick()
        // Lets the click start the picker before its intent is read.
        compose.waitForIdle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker with RESULT_OK and the page's file URI, as a gallery would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(page)))
        // The generous timeout gives image loading and recognition time to finish before the
        // original image section appears.
        compose.waitFor(90_000) { compose.shows("原图（已按 EXIF 转正）") }
    }

    @Test
    fun aPageGetsItsTextRecognisedAndItsIllustrationCropped() {
        // Two lines of large black text near the top. Below them, a green rectangle spanning y
        // 600–1100 holds a red circle, which makes it the most colourful region away from the
        // text.
        val page = png("page.png") {
            val ink = Paint().apply { color = Color.BLACK; textSize = 90f; isAntiAlias = true }
            drawText("THE LITTLE FOX", 60f, 160f, ink)
            drawText("RUNS HOME", 60f, 300f, ink)
            drawRect(100f, 600f, 800f, 1100f, Paint().apply { color = Color.rgb(90, 170, 90) })
            drawCircle(450f, 820f, 180f, Paint().apply { color = Color.rgb(230, 80, 40) })
        }
        scan(page)
        compose.waitFor { compose.shows("识别文案") }
        // Substring matches allow the recognised text to be split across lines or to carry extra
        // characters.
        compose.waitFor { compose.shows("LITTLE FOX", substring = true) && compose.shows("RUNS HOME", substring = true) }
        compose.waitFor { compose.shows("已选色彩最丰富的一块条带作为插图候选", substring = true) }
        compose.waitFor { compose.shows("裁剪出的插图区域（启发式）") }
    }

    @Test
    fun aPageWithoutTextGetsTheNoTextMessage() {
        // A tinted page with no text, so there is nothing from which to infer an illustration
        // region.
        scan(png("blank.png") { drawColor(Color.rgb(250, 240, 215)) })
        compose.waitFor { compose.shows("未检测到文字框，无法推断插图区域。") }
        // Neither the text section nor the crop section may appear when no text was found.
        assertFalse(compose.shows("识别文案"))
        assertFalse(compose.shows("裁剪出的插图区域（启发式）"))
    }
}
