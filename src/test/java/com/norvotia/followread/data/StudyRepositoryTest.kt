/*
 * Checks StudyRepository's paging, tag filter, Room copy of segments and daily check-in. Setup
 * clears tokens, opens the AppDatabase singleton, and builds the repository from the real API
 * service, both DAOs and a RecentStudyCache. It then saves tokens for a phone logged in on the
 * backend, so every call is authenticated. The database is closed after each test.
 */
package com.norvotia.followread.data

import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StudyRepository as MainActivity builds it, through the real NetworkModule against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StudyRepositoryTest {
    private val backend = TestHost.backend()
    private lateinit var db: AppDatabase
    private lateinit var repo: StudyRepository

    @Before
    fun loggedIn() = runBlocking {
        TestHost.resetSession()
        db = AppDatabase.getInstance(app)
        repo = StudyRepository(NetworkModule.apiService, db.segmentDao(), db.coreAnalysisDao(), RecentStudyCache(app))
        val (access, refresh) = backend.loginAs("13700000001")
        TokenStore(app).saveTokens(access, refresh)
    }

    @After
    fun closeDb() = db.close()

    @Test
    fun materialsPageAndFilterByTag() = runBlocking {
        backend.seedMaterial("news one", 60, tags = listOf("新闻"))
        backend.seedMaterial("news two", 60, tags = listOf("新闻"))
        backend.seedMaterial("a song", 60, tags = listOf("歌曲"))

        // Three materials with a page size of 2: the page holds 2, while the total counts all 3.
        val (firstPage, total) = repo.getMaterials(page = 1, pageSize = 2).getOrThrow()
        assertEquals(2, firstPage.size)
        assertEquals(3, total)

        val news = repo.getTags().getOrThrow().first { it.name == "新闻" }
        val (filtered, _) = repo.getMaterials(tagIds = listOf(news.id)).getOrThrow()
        assertEquals(setOf("news one", "news two"), filtered.map { it.title }.toSet())

        // An id 1000 past the largest tag id matches no tag, so the filter must return an empty
        // list rather than every material.
        val unused = repo.getTags().getOrThrow().map { it.id }.max() + 1000
        assertTrue(repo.getMaterials(tagIds = listOf(unused)).getOrThrow().first.isEmpty())
    }

    @Test
    fun segmentsAreSavedIntoRoomAndReadBack() = runBlocking {
        backend.seedMaterial("lesson", 30, segmentTexts = listOf("Hello there.", "How are you?"))
        val material = repo.getMaterials().getOrThrow().first.single()

        val fromServer = repo.getSegments(material.id).getOrThrow()
        assertEquals(listOf("Hello there.", "How are you?"), fromServer.map { it.text })
        val rows = db.segmentDao().getByMaterialPublicId(material.publicId!!)
        assertEquals(fromServer.map { it.id }, rows.map { it.id })

        // With the backend emptied, the second call can only be answered from the rows the first
        // call saved, and its result must equal the first.
        backend.reset()
        assertEquals(fromServer, repo.getSegments(material.id).getOrThrow())
    }

    @Test
    fun checkinGrantsPointsOncePerDay() = runBlocking {
        assertTrue(!repo.getPointsCheckinStatus().getOrThrow().checkedToday)
        val result = repo.checkinPoints(todayStudySeconds = 120).getOrThrow()
        assertTrue(result.granted)
        // The returned balance must match the balance the backend keeps for that phone.
        assertEquals(backend.pointsBalance("13700000001"), result.pointsBalance)
        assertTrue(repo.getPointsCheckinStatus().getOrThrow().checkedToday)
        val again = repo.checkinPoints(todayStudySeconds = 120)
        // A second check-in on the same day may fail or return granted false. Either result counts
        // as no second grant.
        assertTrue(again.isFailure || !again.getOrThrow().granted)
    }
}
