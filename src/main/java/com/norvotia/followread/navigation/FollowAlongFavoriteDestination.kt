package com.norvotia.followread.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.cast.TvCastScreen
import com.norvotia.followread.ui.cast.TvCastSource
import com.norvotia.followread.ui.player.FollowAlongScreen
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel

/**
 * Route content for the follow-along screen opened from the favorites list.
 *
 * View models and the ExoPlayer are cached per material id in the given stores. While no cast
 * selection is set the follow-along screen is shown; once a cast selection is made the TV cast
 * screen is shown instead.
 *
 * @param followAlongVmStore Store for FollowAlongViewModel instances keyed by material id
 * @param followReadVmStore Store for FollowReadViewModel instances keyed by material id
 * @param studyRepo Repository for study-related data operations
 * @param mediaCache Repository for media caching
 * @param exoPlayerStore Store for ExoPlayer instances keyed by material id
 * @param navController Navigation controller for screen transitions
 * @param playbackStores Playback settings stores keyed by playback type
 * @param paidMemberCheck Returns whether the current user is a paid member
 */
internal class FollowAlongFavoriteDestination(
    private val followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, 
    private val followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, 
    private val studyRepo: StudyRepository, 
    private val mediaCache: MediaCacheRepository, 
    private val exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, 
    private val navController: NavHostController, 
    private val playbackStores: Map<String, PlaybackSettingsStore>, 
    private val paidMemberCheck: () -> Boolean, 
) {
    /**
     * Renders the follow-along screen, or the TV cast screen when a cast selection is set.
     *
     * @param scope The AnimatedContentScope of the navigation destination
     * @param backStackEntry The NavBackStackEntry containing the navigation arguments
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty id, and that empty id is still used as the cache key
        // for the view models and the player below.
        val materialPublicId: String = backStackEntry.arguments?.getString("materialPublicId") ?: ""
        // Negative or unparsable segment indices are treated as absent
        val initialSegmentIndex: Int? = backStackEntry.arguments?.getString("segmentIndex")?.toIntOrNull()?.takeIf { it >= 0 }
        // The activity context is read here and is also what the ExoPlayer builder receives.
        val context: Context = LocalContext.current
        // Remembered without a key, so one stats store is built per composition of this
        // destination, from the application context.
        val studyStatsStore: StudyStatsStore = remember { StudyStatsStore(context.applicationContext) }
        // Local to this composition, so leaving the destination clears the selection; null means
        // the follow-along screen is shown.
        val castSelection: MutableState<Triple<Int, Int, TvCastSource>?> = remember { mutableStateOf(null) }
        // The store outlives this composition, so revisiting the same material reuses its view
        // model instead of building a new one.
        val followAlongVm: FollowAlongViewModel = followAlongVmStore.getOrPut(materialPublicId) { FollowAlongViewModel(studyRepo, mediaCache, studyStatsStore) }
        // Created once per material id and kept in the store; nothing here releases it when the
        // destination leaves.
        val exoPlayer: ExoPlayer = remember(materialPublicId) { exoPlayerStore.getOrPut(materialPublicId) { ExoPlayer.Builder(context).build() } }
        if (castSelection.value == null) {
            // Remembered so the same callback instance survives recompositions while the selection
            // is null.
            FollowAlongScreen(materialPublicId, followAlongVm, FollowAlongBackAction(followReadVmStore, materialPublicId, navController), "favorite", initialSegmentIndex, remember { TvCastArgsSetter(castSelection) })
        } else {
            // Non-null inside this branch; read once so all three fields come from the same
            // selection.
            val sel: Triple<Int, Int, TvCastSource> = castSelection.value!!
            // Built only on the first cast for this id; throws if no "follow_read" settings store
            // is in the map.
            val followReadVm: FollowReadViewModel = followReadVmStore.getOrPut(materialPublicId) { FollowReadViewModel(studyRepo, playbackStores["follow_read"]!!, mediaCache, studyStatsStore, paidMemberCheck) }
            TvCastScreen(materialPublicId, sel.first, sel.second, sel.third, followReadVm, followAlongVm, null, exoPlayer, studyRepo, remember { TvCastArgsClearer(castSelection) })
        }
    }
}
