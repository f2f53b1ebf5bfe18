/*
 * Supplies the app header with the selected tab, a configuration warning flag and a back action
 * taken from the tab history.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import it.selbevan.turnioperai.model.AppState

@Composable
internal fun AppHeaderSlot(
    tabHistory: SnapshotStateList<AppTab>,
    selectedTab: MutableState<AppTab>,
    state: MutableState<AppState>,
) {
    val showBack = tabHistory.isNotEmpty()
    // The warning shows only on the home tab, and only while the state reports that it is not
    // configured.
    val showConfigWarning = selectedTab.value == AppTab.HOME && !state.value.isConfigured
    // Back pops the last tab from the history and selects it
    val onBack = if (showBack) remember(selectedTab, tabHistory) {
        {
            // With the history [HOME, CALENDAR], pressing back removes CALENDAR, selects it and
            // leaves [HOME].
            selectedTab.value = tabHistory.removeAt(tabHistory.lastIndex)
        }
    } else null
    AppHeader(
        selectedTab.value,
        showConfigWarning,
        onBack,
    )
}
