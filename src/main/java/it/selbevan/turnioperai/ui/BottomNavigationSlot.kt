/*
 * Shows the bottom navigation for the selected tab and passes every selection to navigate,
 * together with the shared tab history.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun BottomNavigationSlot(
    selectedTab: MutableState<AppTab>,
    tabHistory: SnapshotStateList<AppTab>,
) {
    // The callback is cached until either state object changes, so recompositions reuse the same
    // lambda.
    val onSelect = remember(selectedTab, tabHistory) {
        { next: AppTab ->
            navigate(tabHistory, selectedTab, next)
        }
    }
    BottomNavigation(selectedTab.value, onSelect)
}
