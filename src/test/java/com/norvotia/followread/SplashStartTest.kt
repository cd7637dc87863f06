/*
 * Robolectric tests for the splash start flow from a fresh install, each reset by freshInstall.
 * They cover the consent dialog's agree and refuse paths, the skip button and ad countdown leading
 * to MainActivity, a splash destroyed mid-countdown, and which link hosts have their invite code
 * saved. Dialogs are found through ShadowDialog and the main looper is advanced by hand, so timed
 * behaviour runs on simulated time.
 */
package com.norvotia.followread

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.waitUntil
import com.norvotia.followread.data.ConsentStore
import com.norvotia.followread.ui.invite.InviteCodeCache
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SplashStartTest {

    @Before
    fun freshInstall() {
        TestHost.backend()
        TestHost.resetSession()
        TestHost.resetConsent()
        InviteCodeCache.clear(app)
    }

    /**
     * Polls until the latest dialog is a showing AlertDialog, because consent and retention
     * dialogs appear only after queued main-thread work runs.
     */
    private fun shownDialog(): AlertDialog {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(dialog: Dialog, which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        // Idling the main looper lets work posted by the click handlers run, such as showing or
        // dismissing a dialog, before the test checks state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun agreeRecordsConsentStartsSdksAndTheAdCountdownOpensMain() {
        val splash = TestHost.launchSplash().get()
        val consent = shownDialog()
        val skip = splash.findViewById<TextView>(R.id.splash_skip_button)
        // The skip button is hidden before consent. It becomes visible only after agreeing and
        // after the ad container gains a child.
        assertEquals(View.GONE, skip.visibility)
        assertTrue(consent.findViewById<TextView>(R.id.consent_body)!!.text.contains("《隐私政策》"))

        click(consent, DialogInterface.BUTTON_POSITIVE)
        val container = splash.findViewById<FrameLayout>(R.id.splash_ad_container)
        waitUntil { container.childCount > 0 }

        assertFalse(runBlocking { ConsentStore(app).needsConsent() })
        assertTrue(FollowReadApp.sdkInitReady)
        assertEquals(View.VISIBLE, skip.visibility)
        assertEquals(app.getString(R.string.splash_skip_with_countdown, 5), skip.text.toString())
        assertNull(TestHost.startedActivity(splash))

        // Six seconds of simulated time cover the countdown, which starts at 5, ends at 0 and then
        // opens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(app.getString(R.string.splash_skip_with_countdown, 0), skip.text.toString())
        assertEquals(MainActivity::class.java.name, TestHost.startedActivity(splash)?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedConsentShowsNoDialogAndSkipOpensMain() {
        runBlocking { ConsentStore(app).recordConsent() }
        val splash = TestHost.launchSplash().get()
        val skip = splash.findViewById<TextView>(R.id.splash_skip_button)
        waitUntil { skip.text.isNotEmpty() }
        assertNull(ShadowDialog.getLatestDialog())

        skip.performClick()
        assertEquals(MainActivity::class.java.name, TestHost.startedActivity(splash)?.component?.className)
    }

    @Test
    fun aSplashLeftDuringTheCountdownOpensNothing() {
        runBlocking { ConsentStore(app).recordConsent() }
        val controller = TestHost.launchSplash()
        val splash = controller.get()
        waitUntil { splash.findViewById<TextView>(R.id.splash_skip_button).text.isNotEmpty() }
        // The activity is destroyed before its countdown ends, so no activity may start once the
        // timer's duration has elapsed.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(TestHost.startedActivity(splash))
    }

    @Test
    fun refuseShowsRetentionWhoseReviewReturnsAndExitEndsTheApp() {
        val splash = TestHost.launchSplash().get()
        val consent = shownDialog()

        click(consent, DialogInterface.BUTTON_NEGATIVE)
        val retention = shownDialog()
        assertTrue(retention !== consent)
        // The retention dialog's positive button returns to the consent dialog, which is still
        // showing. Only a second refusal followed by the retention dialog's negative button ends
        // the app.
        click(retention, DialogInterface.BUTTON_POSITIVE)
        assertFalse(retention.isShowing)
        assertTrue(consent.isShowing)

        click(consent, DialogInterface.BUTTON_NEGATIVE)
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        // Exiting kills the process and leaves consent still required, so the next launch asks
        // again.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(runBlocking { ConsentStore(app).needsConsent() })
        assertNull(TestHost.startedActivity(splash))
    }

    @Test
    fun inviteLinkCodeIsSavedOnlyFromTheInviteHosts() {
        // The same code query is tried on an accepted host and on another host, and only the first
        // is saved.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/i?code=1234567890"))
            .setPackage(app.packageName)
        TestHost.launchSplash(Intent(link).setClass(app, SplashActivity::class.java))
        assertEquals("1234567890", InviteCodeCache.read(app))

        InviteCodeCache.clear(app)
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/i?code=1234567890"))
        TestHost.launchSplash(other.setClass(app, SplashActivity::class.java))
        assertNull(InviteCodeCache.read(app))
    }
}
