/*
 * Builds the app's repositories and stores on each activity creation and passes them to the
 * Compose navigation graph. They share the Retrofit service from NetworkModule and the AppDatabase
 * instance. The theme follows ThemeSettingsStore. A legal-page deep link in the launch intent
 * becomes a route, which is opened once the graph is ready.
 */
package com.norvotia.followread

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.compose.rememberNavController
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.FeaturedRepository
import com.norvotia.followread.data.LocalDataCleaner
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsScope
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.RecentStudyCache
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.ThemeSettingsStore
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.navigation.NavGraph
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.ui.theme.FollowReadTheme
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = applicationContext
        val api = NetworkModule.apiService
        val tokenStore = TokenStore(ctx)
        val db = AppDatabase.getInstance(ctx)
        val authRepo = AuthRepository(api, tokenStore)
        val studyRepo = StudyRepository(api, db.segmentDao(), db.coreAnalysisDao(), RecentStudyCache(ctx))
        val featuredRepo = FeaturedRepository(homeCacheDao = db.featuredHomeCacheDao(), detailCacheDao = db.featuredDetailCacheDao())
        // Creates one PlaybackSettingsStore per listed scope, keyed by that scope, so
        // playbackStores holds exactly these four entries.
        val playbackStores = listOf(
            PlaybackSettingsScope.FOLLOW_READ,
            PlaybackSettingsScope.SEGMENT_ADJUSTMENT,
            PlaybackSettingsScope.FOLLOW_ALONG,
            PlaybackSettingsScope.DUBBING,
        ).associateWith { PlaybackSettingsStore(ctx, it) }
        val mediaCache = MediaCacheRepository(ctx, db.localMaterialDao())
        val localDataCleaner = LocalDataCleaner(ctx, mediaCache)
        val themeStore = ThemeSettingsStore(ctx)
        // The link is read only on a fresh start. After recreation the restored back stack already
        // holds the page, and navigating again would push it a second time.
        val legalRoute = if (savedInstanceState == null) legalRouteOf(intent?.data) else null

        setContent {
            // Until the store emits, the mode is "light", so the first frames may be light before
            // a stored dark mode arrives.
            val themeMode by themeStore.themeMode.collectAsState(initial = "light")
            val controller = rememberNavController()
            if (legalRoute != null) {
                // The consent dialog's links: open the page once the graph has its first entry.
                LaunchedEffect(controller) {
                    // Suspends until the controller has its first back-stack entry, which appears
                    // once NavGraph has set the graph, so the route can be resolved.
                    controller.currentBackStackEntryFlow.first()
                    controller.navigate(legalRoute)
                }
            }
            FollowReadTheme(themeMode) {
                NavGraph(
                    controller = controller,
                    tokenStore = tokenStore,
                    authRepo = authRepo,
                    studyRepo = studyRepo,
                    featuredRepo = featuredRepo,
                    playbackStores = playbackStores,
                    mediaCache = mediaCache,
                    localDataCleaner = localDataCleaner,
                    appDatabase = db,
                )
            }
        }
    }

    /** followread://legal/privacy | terms | minor-privacy, as the consent dialog sends them. */
    private fun legalRouteOf(uri: Uri?): String? {
        if (uri?.scheme != "followread" || uri.host != "legal") return null
        return when (uri.lastPathSegment) {
            "privacy" -> Route.PrivacyPolicy.path
            "terms" -> Route.UserAgreement.path
            "minor-privacy" -> Route.MinorPrivacyPolicy.path
            else -> null
        }
    }
}
