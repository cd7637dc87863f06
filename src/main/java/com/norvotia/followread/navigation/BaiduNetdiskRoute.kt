/*
 * Shows the cloud-drive browser, using the UploadViewModel owned by the main tabs' back stack
 * entry so imports run in that model's scope. Back pops this screen. Going to the library pops
 * down to the main tabs entry and keeps it on the stack.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.baidu.BaiduNetdiskScreen
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.upload.UploadViewModel

@Composable
internal fun AnimatedContentScope.baiduNetdiskScreen(
    studyRepo: StudyRepository, tokenStore: TokenStore, mediaCache: MediaCacheRepository,
    controller: NavHostController, selectedTab: MainTab,
) {
    val context = LocalContext.current
    // The main tabs' own UploadViewModel: its scope outlives this screen, so an import goes on in the library.
    val mainEntry = remember(controller) { controller.getBackStackEntry(Route.MainTabs.path) }
    // The factory runs only when that store has no UploadViewModel yet; otherwise the existing one
    // is returned. getBackStackEntry throws if the main tabs entry is not on the back stack.
    val uploadVm = viewModel(viewModelStoreOwner = mainEntry) {
        UploadViewModel(context.applicationContext, studyRepo, tokenStore, mediaCache, AsrSettingsStore(context.applicationContext))
    }
    BaiduNetdiskScreen(
        studyRepo = studyRepo,
        appTokenStore = tokenStore,
        uploadVm = uploadVm,
        importScope = uploadVm.viewModelScope,
        onBack = NavPopBackAction(controller),
        onNavigateToLibrary = { controller.popBackStack(Route.MainTabs.path, inclusive = false) },
    )
}
