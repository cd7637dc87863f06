/*
 * Exercises the Library tab against the backend. Setup logs in a fixed phone, saves its tokens and
 * resets the import session. openLibrary then starts MainActivity and switches to the history tab.
 * The main test runs one ordered scenario over three seeded materials: tag editing, filtering by
 * tag, offline download, deletion by menu and by swipe, then opening a card. Each step is checked
 * against the screen and against the backend's request log or state. A second test checks that
 * local-file lookups match a material id exactly rather than by prefix.
 */
package com.norvotia.followread.ui.history

import android.app.Activity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.main.MainTab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Library tab from MainActivity: tags, filter, offline download and deletion on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Its request log and material status are what the assertions read.
     */
    private val backend = TestHost.backend()
    /**
     * The owner of every seeded material, so all three appear in this user's library.
     */
    private val phone = "13500000031"

    @Before
    fun loggedIn() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs(phone)
        TokenStore(app).saveTokens(access, refresh)
        // Resets the shared import session so state left by another test doesn't change the tab.
        MaterialImportSession.reset()
    }

    /**
     * Assigned by openLibrary.
     */
    private lateinit var main: Activity

    private fun openLibrary() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText(MainTab.HISTORY.label)
        // The tab label can match more than one node, so the last match is clicked.
        compose.onAllNodes(hasText(MainTab.HISTORY.label)).onLast().performClick()
    }

    /** The button described [description] (default: "more") on the card showing [title]. */
    private fun moreOf(title: String, description: String = "更多"): SemanticsNodeInteraction {
        // moreOf picks the first button whose vertical bounds overlap the title's row. With a row
        // spanning 100–180, for example, a button spanning 120–160 matches, and a button on the
        // next card does not.
        val row = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot
        // The unmerged tree exposes buttons that a card would otherwise merge into its own node.
        val all = compose.onAllNodesWithContentDescription(description, useUnmergedTree = true)
        val i = all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
        return all[i]
    }

    @Test
    fun tagsAreEditedAndFilterAMaterialIsKeptOfflineDeletedByMenuAndSwipeAndOpened() = runBlocking<Unit> {
        val news = backend.seedMaterial("Morning news", 90, segmentTexts = listOf("Good morning."), ownerPhone = phone)
        val talk = backend.seedMaterial("Evening talk", 60, segmentTexts = listOf("Good evening."), ownerPhone = phone)
        // Only Lunch chat starts with the Podcast tag, which the tag editor later offers for
        // Morning news.
        val chat = backend.seedMaterial("Lunch chat", 30, tags = listOf("Podcast"), segmentTexts = listOf("Hello."), ownerPhone = phone)
        openLibrary()
        compose.waitForText("Morning news")

        moreOf("Morning news").performClick()
        compose.waitForText("编辑标签")
        compose.onNodeWithText("编辑标签").performClick()
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Clicks the last node showing Podcast as the tag to add.
        compose.onAllNodes(hasText("Podcast")).onLast().performClick()
        compose.onNodeWithText("保存").performClick()
        // Waits until the dialog is closed and the tag PUT for Morning news has reached the
        // backend.
        compose.waitFor { !compose.shows("编辑标签") && "PUT /api/materials/${news.publicId}/tags" in backend.requests() }
        // The filter chip, Lunch chat's tag and now Morning news's tag.
        compose.waitFor { compose.onAllNodes(hasText("Podcast")).fetchSemanticsNodes().size == 3 }
        // The first Podcast node is taken as the filter chip.
        compose.onAllNodes(hasText("Podcast")).onFirst().performClick()
        // With the filter on, the untagged Evening talk disappears while Morning news stays.
        compose.waitFor { !compose.shows("Evening talk") }
        assertTrue(compose.shows("Morning news"))

        moreOf("Morning news").performClick()
        compose.onNodeWithText("下载到本地").performClick()
        compose.waitForText("已下载到本地")
        // Checks the repository directly: the download stored a local file under the material's
        // publicId.
        assertTrue(MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).hasLocalFile(news.publicId))

        // Clears the filter so Evening talk is listed again.
        compose.onNodeWithText("全部").performClick()
        compose.waitForText("Evening talk")
        moreOf("Evening talk").performClick()
        compose.waitForText("删除")
        // The first Delete click picks the menu item; the second confirms in the dialog. Both use
        // the last match.
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        compose.waitForText("删除素材")
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        compose.waitFor { !compose.shows("Evening talk") }

        // A left swipe reveals the card's delete button, which moreOf then finds by its
        // description.
        compose.onNodeWithText("Lunch chat").performTouchInput { swipeLeft() }
        compose.waitFor { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() }
        moreOf("Lunch chat", "删除").performClick()
        compose.waitForText("删除素材")
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        compose.waitFor { !compose.shows("Lunch chat") }
        // Two DELETE requests, one per deletion path, and afterwards the backend reports no status
        // for either material.
        compose.waitFor { backend.requests().count { it.startsWith("DELETE /api/materials/") } == 2 }
        assertEquals(null, backend.materialStatus(talk.publicId))
        assertEquals(null, backend.materialStatus(chat.publicId))

        compose.onNodeWithText("Morning news").performClick()
        // Opening the card leaves the Library tab, so its All chip is no longer shown.
        compose.waitFor { !compose.shows("全部") }
    }

    @Test
    fun aMaterialsFilesAreNotThoseOfAnotherWhoseIdStartsWithItsId() = runBlocking<Unit> {
        val cache = MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao())
        cache.saveLocalOriginal("12", File(app.cacheDir, "clip.mp4").apply { writeText("video") }).getOrThrow()
        // Nothing is stored under "1", so the lookup returns null even though "12" begins with
        // "1".
        assertNull(cache.getLocalOriginalPath("1"))
        cache.removeAllForMaterial("1")
        // Removing everything for "1" leaves the "12" file in place.
        assertNotNull(cache.getLocalOriginalPath("12"))
    }
}
