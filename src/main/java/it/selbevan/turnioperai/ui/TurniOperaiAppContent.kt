/*
 * Shows the screen for the selected tab inside a column that is centered and at most 720dp wide,
 * and keeps the content clear of the outer padding, the horizontal safe-drawing insets and the
 * keyboard. TurniOperaiAppContent is a composable function object that takes the inner padding. It
 * keeps no state of its own: it reads the tab, the app state and the editing date from
 * MutableState objects it is given, and the screen callbacks write back to them. Moving to another
 * tab first pushes the current tab onto tabHistory. Settings changes go through
 * SettingsSyncAction, which saves locally and then starts a cloud sync on the given scope.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TurniOperaiAppContent(
    private val selectedTab: MutableState<AppTab>,
    private val tabHistory: SnapshotStateList<AppTab>,
    private val store: AppStore,
    private val cloudSyncManager: CloudSyncManager,
    private val scope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val editingDate: MutableState<LocalDate?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // consumeWindowInsets marks the inner padding as already applied, so the
        // windowInsetsPadding after it adds only the part of the horizontal insets that the
        // padding does not already cover, instead of adding that space twice.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal),
                    ).imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // On wide windows the outer TopCenter alignment centers this 720dp box; on narrow ones
            // fillMaxWidth lets it use the full width.
            Box(
                modifier =
                    Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (selectedTab.value) {
                    // Adding a shift on HOME and picking a day on CALENDAR only set editingDate
                    // and never change the tab, so any editor that depends on that date is opened
                    // by whatever code reads editingDate.
                    AppTab.HOME ->
                        HomeScreen(
                            state = state.value,
                            onConfigure = { navigate(AppTab.SETTINGS) },
                            onEditDate = { editingDate.value = it },
                            onCalendar = { navigate(AppTab.CALENDAR) },
                            onStats = { navigate(AppTab.STATS) },
                        )

                    AppTab.STATS ->
                        StatsScreen(
                            state = state.value,
                            onConfigure = { navigate(AppTab.SETTINGS) },
                        )

                    AppTab.CALENDAR ->
                        CalendarScreen(
                            state = state.value,
                            onConfigure = { navigate(AppTab.SETTINGS) },
                            onEditDate = { editingDate.value = it },
                        )

                    // A new SettingsSyncAction is created each time this branch recomposes, and
                    // each one reads and writes the same shared state.
                    AppTab.SETTINGS ->
                        SettingsScreen(
                            state = state.value,
                            onStateChange =
                                SettingsSyncAction(
                                    store = store,
                                    cloudSyncManager = cloudSyncManager,
                                    scope = scope,
                                    state = state,
                                ),
                            onDeleteData = {
                                store.clear()
                                state.value = AppState()
                                selectedTab.value = AppTab.HOME
                                tabHistory.clear()
                            },
                            onExportData = { store.exportBackup(state.value) },
                            onImportData = { payload ->
                                val restored = runCatching { store.restoreBackup(payload) }.getOrNull()
                                if (restored != null) {
                                    // A restored backup replaces the whole state, but this
                                    // callback calls neither store.save nor the cloud sync, unlike
                                    // settings changes.
                                    state.value = restored
                                    true
                                } else {
                                    // This case covers both a restoreBackup that throws and one
                                    // that returns null, and the current state stays as it was.
                                    false
                                }
                            },
                            cloudSyncManager = cloudSyncManager,
                            onCloudRestore = { restored -> state.value = restored },
                        )
                }
            }
        }
    }

    // Remembers the current tab so the back navigation can return to it.
    private fun navigate(tab: AppTab) {
        // The tab being left is pushed even when it is the same as the target, so opening SETTINGS
        // from SETTINGS adds a repeat entry to the history.
        tabHistory.add(selectedTab.value)
        selectedTab.value = tab
    }
}

/**
 * Handles each settings change in two steps: a local save that takes effect at once, then a cloud
 * sync that runs in the background.
 */
private class SettingsSyncAction(
    private val store: AppStore,
    private val cloudSyncManager: CloudSyncManager,
    private val scope: CoroutineScope,
    private val state: MutableState<AppState>,
) : (AppState) -> Unit {
    override fun invoke(nextState: AppState) {
        // save returns nothing, so the state handed in is what gets shown and later synced.
        store.save(nextState)
        state.value = nextState
        scope.launch {
            // The sync reads state.value when the coroutine runs, not nextState, so a
            // newer change made in the meantime is the one that gets sent; a null result leaves
            // the locally saved state in place.
            val syncedState = cloudSyncManager.syncIfConfigured(state.value)
            if (syncedState != null) {
                // This replaces whatever state is held when the sync finishes, including any
                // change made while the sync was running.
                state.value = syncedState
            }
        }
    }
}
