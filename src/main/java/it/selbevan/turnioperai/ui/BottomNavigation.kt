/*
 * Bottom bar over the four tabs, and the navigation step that records the tab being left.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun BottomNavigation(tab: AppTab, onSelect: (AppTab) -> Unit) {
    NavigationBar {
        AppTab.entries.forEach { item ->
            NavigationBarItem(
                selected = item == tab,
                onClick = { onSelect(item) },
                icon = { Icon(item.icon, null) },
                label = { Text(item.label) }
            )
        }
    }
}

/**
 * Selecting the current tab adds nothing, so repeated taps leave the history alone; HOME then
 * CALENDAR then SETTINGS leaves [HOME, CALENDAR], and back returns to CALENDAR.
 */
internal fun navigate(tabHistory: SnapshotStateList<AppTab>, selectedTab: MutableState<AppTab>, next: AppTab) {
    if (next != selectedTab.value) {
        tabHistory.add(selectedTab.value)
        selectedTab.value = next
    }
}
