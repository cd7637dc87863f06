/*
 * Builds the five items of a bottom navigation bar: four tab items and, in the middle, an import
 * action. A tab item is highlighted when its MainTab equals selectedTab. Its clicks only report
 * that tab through onTabSelected, so the caller must update selectedTab and recompose. The import
 * item never becomes selected. It only sets the shared showUploadSheet flag to true, and something
 * outside this bar must clear the flag again. The content is a RowScope extension, so it has to be
 * invoked inside a row scope such as a navigation bar's content lambda.
 */
package com.norvotia.followread.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvotia.followread.R

/**
 * Every property is a val, so showing a different selection or using a different color set needs a
 * new instance.
 */
internal class MainTabNavigationBarContent(
    private val navSelectedColor: Color,
    private val navIndicatorColor: Color,
    private val navUnselectedColor: Color,
    private val selectedTab: MainTab,
    private val onTabSelected: (MainTab) -> Unit,
    private val showUploadSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // One colors object is shared by all five items, so icons and labels use the same selected
        // and unselected tints in every tab.
        val itemColors = NavigationBarItemDefaults.colors(
            selectedIconColor = navSelectedColor,
            selectedTextColor = navSelectedColor,
            indicatorColor = navIndicatorColor,
            unselectedIconColor = navUnselectedColor,
            unselectedTextColor = navUnselectedColor,
        )
        // The lambda is keyed on onTabSelected, so it is rebuilt only when the callback changes
        // and onClick stays the same object across recompositions.
        val onSelectHome = remember(onTabSelected) { { onTabSelected(MainTab.HOME) } }
        NavigationBarItem(
            selected = selectedTab == MainTab.HOME,
            onClick = onSelectHome,
            icon = { Icon(Icons.Filled.Home, contentDescription = stringResource(R.string.nav_home), modifier = Modifier.size(30.dp)) },
            label = { Text(stringResource(R.string.nav_home)) },
            colors = itemColors,
        )
        val onSelectHistory = remember(onTabSelected) { { onTabSelected(MainTab.HISTORY) } }
        NavigationBarItem(
            selected = selectedTab == MainTab.HISTORY,
            onClick = onSelectHistory,
            icon = { Icon(Icons.Filled.History, contentDescription = stringResource(R.string.nav_history), modifier = Modifier.size(30.dp)) },
            label = { Text(stringResource(R.string.nav_history)) },
            colors = itemColors,
        )
        // Opens the upload sheet by writing true to the shared flag; the bar never writes false.
        val onUpload = remember { { showUploadSheet.value = true } }
        // selected is always false and the icon tint is fixed to the unselected color, so this
        // item never shows the selected highlight.
        NavigationBarItem(
            selected = false,
            onClick = onUpload,
            icon = {
                Icon(
                    painter = painterResource(R.drawable.ic_import),
                    contentDescription = "导入",
                    modifier = Modifier
                        .size(28.dp)
                        .offset(y = 1.dp),
                    tint = navUnselectedColor,
                )
            },
            label = { Text(stringResource(R.string.nav_import)) },
            colors = itemColors,
        )
        // Follows the Home pattern: it is highlighted only when selectedTab is RESOURCES.
        val onSelectResources = remember(onTabSelected) { { onTabSelected(MainTab.RESOURCES) } }
        NavigationBarItem(
            selected = selectedTab == MainTab.RESOURCES,
            onClick = onSelectResources,
            icon = { Icon(Icons.Filled.Book, contentDescription = stringResource(R.string.nav_resources), modifier = Modifier.size(30.dp)) },
            label = { Text(stringResource(R.string.nav_resources)) },
            colors = itemColors,
        )
        // Follows the Home pattern: it is highlighted only when selectedTab is ME.
        val onSelectMe = remember(onTabSelected) { { onTabSelected(MainTab.ME) } }
        NavigationBarItem(
            selected = selectedTab == MainTab.ME,
            onClick = onSelectMe,
            icon = { Icon(Icons.Filled.AccountCircle, contentDescription = stringResource(R.string.nav_me), modifier = Modifier.size(30.dp)) },
            label = { Text(stringResource(R.string.nav_me)) },
            colors = itemColors,
        )
    }
}
