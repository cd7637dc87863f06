/*
 * Runs the app end to end under Robolectric with native graphics and a paced AudioTrack shadow,
 * advancing the main looper in 100 ms steps. At each step it may accept the consent dialog, and it
 * switches the tracked top activity whenever that activity starts another, so the run follows the
 * splash into later screens. At the end it draws the top activity and any showing dialog into one
 * bitmap and collects visible texts from both Views and Compose semantics.
 */
package com.norvotia.followread

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norvotia.followread.backend.BackendStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): starts the backend stand-in on 127.0.0.1, launches the app the way the Android launcher does, runs the main
 * looper, hands started activities on as the host would, and writes target/start-screen.png and
 * target/start-screen.txt (the visible texts). -Dstart.seconds (default 8) sets how long it runs;
 * -Dstart.agree=true taps "agree" on the consent dialog when it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class StartApp {

    @Test
    fun start() {
        // Set before the splash launches, so anything reading followread.apiBaseUrl from the start
        // sees the local server's URL.
        System.setProperty("followread.apiBaseUrl", BackendStandIn.shared().baseUrl)
        TestHost.offerMediaCodecs()
        val seconds = System.getProperty("start.seconds", "8").toLong()
        val agree = System.getProperty("start.agree") == "true"
        var top: Activity = TestHost.launchSplash().get()
        val looper = shadowOf(Looper.getMainLooper())
        // The loop runs seconds × 10 steps of 100 ms simulated time, so the default of 8 gives 80
        // steps. The 20 ms real sleep gives background threads time to post work before the next
        // idle.
        repeat((seconds * 10).toInt()) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            // Only the dialog holding consent_body is tapped, so other dialogs are left as they
            // are.
            if (agree && dialog?.isShowing == true && dialog.findViewById<View>(R.id.consent_body) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            val next = shadowOf(top).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                // setup drives the new activity through create, start and resume with the captured
                // intent. The previous activity is not finished here.
                top = Robolectric.buildActivity(cls, next).setup().get()
            }
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val out = File("target").apply { mkdirs() }
        File(out, "start-screen.png").outputStream().use { screenshot(top, dialog).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = visibleTexts(top.window.decorView) + (dialog?.window?.decorView?.let(::visibleTexts) ?: emptyList())
        File(out, "start-screen.txt").writeText("activity: ${top.javaClass.name}\n" + texts.joinToString("\n") + "\n")
        println("start: ${top.javaClass.simpleName}; wrote target/start-screen.png and target/start-screen.txt")
    }

    private fun screenshot(activity: Activity, dialog: Dialog?): Bitmap {
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing on a root view that has zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val dialogView = dialog?.window?.decorView ?: return bitmap
        // The activity is dimmed with half-transparent black, then the dialog is drawn centred on
        // top of it.
        canvas.drawColor(Color.argb(0x80, 0, 0, 0))
        canvas.save()
        canvas.translate((root.width - dialogView.width) / 2f, (root.height - dialogView.height) / 2f)
        dialogView.draw(canvas)
        canvas.restore()
        return bitmap
    }

    private fun visibleTexts(view: View): List<String> = when {
        // A hidden view prunes its whole subtree. Compose roots are read through semantics because
        // their text does not live in TextViews.
        view.visibility != View.VISIBLE -> emptyList()
        view is RootForTest -> semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks unmerged semantics depth first, so each node's Text strings appear in tree order.
     */
    private fun semanticsTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap(::semanticsTexts)
}
