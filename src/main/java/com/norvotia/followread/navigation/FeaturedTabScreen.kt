/*
 * Renders the featured tab from its view model and turns each content click into navigation to the
 * featured detail route built from the clicked material id.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.norvotia.followread.ui.resources.FeaturedTab
import com.norvotia.followread.ui.resources.FeaturedViewModel

/** Stateless wrapper around [FeaturedTab]; holds no remembered state. */
internal class FeaturedTabScreen(
    private val featuredVm: FeaturedViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun Content() {
        FeaturedTab(
            viewModel = featuredVm,
            onContentClick = { materialId -> navController.navigate(Route.FeaturedDetail.create(materialId)) },
        )
    }
}
