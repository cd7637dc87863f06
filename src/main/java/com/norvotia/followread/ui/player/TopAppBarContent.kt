/*
 * Builds the screen's top bar as a composable lambda. The bar has a transparent background and
 * white content, a fixed title, a back button wired to onBack, and an actions row built by
 * TopBarActions. Only the back callback, the practice and core-analysis callbacks, uiState and the
 * four tag-sheet states reach the composed bar. They are passed through unchanged, so the actions
 * row and its tag sheet open handler write to the same MutableState objects the screen owns.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.cast.CastConnectOrchestrator
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope

/** `ListenUnderstandScreen` 内 `TopAppBar` 整块内容（`title` / `navigationIcon` / `actions`）。 */
internal class TopAppBarContent(
    private val onBack: () -> Unit,
    private val onPracticeClick: () -> Unit,
    private val onEnterCoreAnalysis: () -> Unit,
    private val uiState: State<FollowReadUiState>,
    private val showTagSheet: MutableState<Boolean>,
    private val tagSheetSelectedNames: MutableState<List<String>>,
    private val tagSheetInput: MutableState<String>,
    private val tagSheetError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val castConnectOrchestrator: CastConnectOrchestrator,
    private val tvCastSession: TvCastSession,
    private val tvCastDebugTag: String,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val castStatus: MutableState<String>,
    private val tvCastSecretInput: MutableState<String>,
    private val textDisplayMode: MutableState<Int>,
    private val materialPublicId: String,
    private val settings: PlaybackSettings,
    private val coreAnalysis: MutableState<CoreAnalysisResponse?>,
    private val totalDurationSec: Double,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val tvCastingConnected: MutableState<Boolean>,
    private val tvRemoteReachable: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val lastTvSeekMs: MutableState<Long?>,
    private val tvRemotePositionAnchorMs: MutableState<Long?>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val tvRemoteOnlyMode: MutableState<Boolean>,
    private val castSegmentIndex: MutableState<Int>,
    private val showTvCastDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    // TopAppBar is still an experimental Material 3 API, so this opt-in is required for the call
    // to compile.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
            // The actions slot has a RowScope receiver. TopBarActions is rebuilt on each
            // recomposition, and the scope is handed to its invoke explicitly as this.
            TopAppBar(
                title = { TopBarTitleLabel() },
                navigationIcon = { ListenUnderstandScreenBackButton(onBack) },
                actions = { TopBarActions(
                    onPracticeClick = onPracticeClick,
                    onEnterCoreAnalysis = onEnterCoreAnalysis,
                    uiState = uiState,
                    showTagSheet = showTagSheet,
                    tagSheetSelectedNames = tagSheetSelectedNames,
                    tagSheetInput = tagSheetInput,
                    tagSheetError = tagSheetError,
                )(this) },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
    }

}

/**
 * Fixed title text shown in the bar's title slot.
 */
@Composable
private fun TopBarTitleLabel() {
    Text("精听理解")
}
