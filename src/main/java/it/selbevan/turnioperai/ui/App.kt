/*
 * Builds the app's root screen around one AppState, kept in Compose state, that is loaded from
 * AppStore and kept in sync through CloudSyncManager. The screen chosen depends on a fixed order
 * of checks: a loading text until cloud initialization ends, then the entry screen when the user
 * is neither signed in nor a guest, then a setup wizard while the state is unconfigured, and
 * finally a tabbed scaffold. Edits from the screens go through update, which saves locally and
 * pushes to the cloud when signed in. Tab navigation keeps a saveable back stack used by both the
 * system back key and the top-bar arrow. The guest flag is stored in the "entry_mode" preferences
 * and cleared whenever a sign-in is seen.
 */
package it.selbevan.turnioperai.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CalendarViewMonth
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.update.DirectUpdatePrompt
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Root composable; updateCheckTrigger is only forwarded to DirectUpdatePrompt as its checkTrigger,
 * so a new value lets the host ask for a fresh update check.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TurniOperaiApp(updateCheckTrigger: Int = 0) {
    val context = LocalContext.current
    // Built from the application context so the store does not hold the activity, and remembered
    // so one instance serves the whole composition.
    val store = remember { AppStore(context.applicationContext) }
    // Remembered once, so the LaunchedEffect keyed on it below runs a single initialization.
    val cloud = remember { CloudSyncManager(store) }
    val scope = rememberCoroutineScope()
    // Holds only the "guest" boolean that restores offline mode across launches.
    val entryPrefs = remember { context.getSharedPreferences("entry_mode", Context.MODE_PRIVATE) }
    var selectedTab by rememberSaveable { mutableStateOf(AppTab.HOME) }
    // The back stack is saved as enum names and rebuilt with valueOf, e.g. [HOME, CALENDAR] is
    // saved as ["HOME", "CALENDAR"].
    val tabHistory = rememberSaveable(saver = listSaver<SnapshotStateList<AppTab>, String>(
        save = { tabs -> tabs.map { it.name } },
        restore = { names -> mutableStateListOf<AppTab>().apply { addAll(names.map { AppTab.valueOf(it) }) } }
    )) { mutableStateListOf<AppTab>() }
    // Not saveable: after recreation the state is read again from the store, which update keeps
    // current.
    var state by remember { mutableStateOf(store.load()) }
    // A non-null date opens DayEditDialog over the scaffold.
    var editingDate by remember { mutableStateOf<LocalDate?>(null) }
    var cloudReady by remember { mutableStateOf(false) }
    // True only during an email login or registration, so the config-loading text can show instead
    // of the wizard.
    var authBusy by remember { mutableStateOf(false) }
    // Rinvio del wizard di configurazione, azzerato a ogni cambio di account.
    var setupHandled by rememberSaveable(cloud.accountEmail, cloud.isSignedIn) { mutableStateOf(false) }
    var offlineMode by remember { mutableStateOf(entryPrefs.getBoolean("guest", false)) }

    // Tasto indietro di sistema: prima chiudo la modifica, poi torno alla scheda precedente.
    BackHandler(enabled = editingDate != null || tabHistory.isNotEmpty()) {
        when {
            editingDate != null -> editingDate = null
            else -> selectedTab = tabHistory.removeAt(tabHistory.lastIndex)
        }
    }
    // Selecting the current tab is a no-op, so repeated taps add nothing to history; HOME then
    // CALENDAR then SETTINGS leaves [HOME, CALENDAR], and back returns to CALENDAR.
    fun navigate(tab: AppTab) {
        if (tab != selectedTab) {
            tabHistory.add(selectedTab)
            selectedTab = tab
        }
    }

    // The state is set first so the UI recomposes, then saved; the cloud push runs in the
    // composition's scope and is cancelled if the composable leaves.
    fun update(updated: AppState) {
        state = updated
        store.save(updated)
        if (cloud.isSignedIn) scope.launch { cloud.pushLocal(updated) }
    }

    // localProvider reads the state delegate on each call, so the cloud sees the latest local
    // value; onUseCloud replaces the in-memory state directly.
    LaunchedEffect(cloud) {
        try {
            cloud.initialize(
                localProvider = { state },
                onUseCloud = { cloudState -> state = cloudState }
            )
            if (cloud.isSignedIn) {
                offlineMode = false
                entryPrefs.edit().putBoolean("guest", false).apply()
            }
        } finally {
            // Set in finally so a failing initialize still leaves the loading screen.
            cloudReady = true
        }
    }

    // Keys the effect below, so a sign-in not handled by the email callbacks, such as the Google
    // flow, also clears guest mode.
    val signedIn = cloud.isSignedIn
    LaunchedEffect(signedIn) {
        if (cloud.isSignedIn) {
            offlineMode = false
            entryPrefs.edit().putBoolean("guest", false).apply()
        }
    }

    TurniOperaiTheme(themeMode = state.themeMode, fontScalePercent = state.fontScalePercent) {
        // Il popup di aggiornamento compare solo quando l'app è avviata e pronta.
        DirectUpdatePrompt(
            checkTrigger = updateCheckTrigger,
            ready = cloudReady && state.isConfigured &&
                (offlineMode || cloud.isSignedIn) && editingDate == null,
        )
        // Branch order matters: sign-in is checked before configuration, so a guest or signed-in
        // user is never sent back to the entry screen by an unconfigured state.
        when {
            !cloudReady -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Avvio di Turni Operai Italia…") }
            }
            !cloud.isSignedIn && !offlineMode -> {
                EntryScreen(
                    busy = cloud.isBusy,
                    message = cloud.statusMessage,
                    onGoogle = {
                        scope.launch {
                            // Errors from opening the browser are swallowed, and the user stays on
                            // the entry screen.
                            runCatching { cloud.openGoogleBrowserSignIn() }
                        }
                    },
                    onLogin = { email, password ->
                        scope.launch {
                            // The flag spans the whole call, so the check at the
                            // configuration-loading branch covers the gap before the cloud data
                            // arrives.
                            authBusy = true
                            cloud.signInWithEmail(email, password)
                            if (cloud.isSignedIn) {
                                offlineMode = false
                                entryPrefs.edit().putBoolean("guest", false).apply()
                            }
                            authBusy = false
                        }
                    },
                    onRegister = { email, password ->
                        scope.launch {
                            authBusy = true
                            cloud.registerWithEmail(email, password)
                            if (cloud.isSignedIn) {
                                offlineMode = false
                                entryPrefs.edit().putBoolean("guest", false).apply()
                            }
                            authBusy = false
                        }
                    },
                    onOffline = {
                        offlineMode = true
                        entryPrefs.edit().putBoolean("guest", true).apply()
                    },
                )
            }
            // Shows a wait message instead of the wizard while a cloud fetch may still supply a
            // configuration.
            !state.isConfigured && (authBusy || cloud.isBusy) -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Recupero della configurazione…") }
            }
            // The wizard is held back while a cloud payload is pending or after the user dismissed
            // it for this account; a dismissed wizard falls through to the scaffold.
            !state.isConfigured && !setupHandled && cloud.pendingCloudPayload == null -> {
                // Keyed on the account so switching user builds a fresh wizard instead of reusing
                // the previous one's internal state.
                key(cloud.accountEmail, cloud.isSignedIn) {
                    SetupWizard(
                        initial = state,
                        onComplete = { config ->
                            update(state.copy(isConfigured = true, config = config))
                            selectedTab = AppTab.HOME
                            tabHistory.clear()
                        },
                        onDismissed = { setupHandled = true },
                    )
                }
            }
            else -> {
                // The Today action navigates to CALENDAR only when a stored shift matches both the
                // label and the period of the cycle center generated for today; otherwise it does
                // nothing.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        TopAppBar(
                            title = {
                                Column {
                                    Text(selectedTab.label, fontWeight = FontWeight.Bold)
                                    Text(state.profile.name, style = MaterialTheme.typography.bodySmall)
                                }
                            },
                            actions = {
                                IconButton(
                                    onClick = { if (tabHistory.isNotEmpty()) selectedTab = tabHistory.removeAt(tabHistory.lastIndex) },
                                    enabled = tabHistory.isNotEmpty(),
                                ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Scheda precedente") }
                                IconButton(onClick = {
                                    val today = LocalDate.now()
                                    val cycle = generateCycle(state, today)
                                    state.shifts.firstOrNull { it.label(state.cycle) == cycle.center.label && it.period == cycle.center.period }
                                        ?.let { navigate(AppTab.CALENDAR) }
                                }) { Icon(Icons.Outlined.Today, "Oggi") }
                                IconButton(onClick = { navigate(AppTab.SETTINGS) }) { Icon(Icons.Outlined.Settings, "Impostazioni") }
                            },
                        )
                    },
                    bottomBar = {
                        NavigationBar {
                            // Only three tabs appear here; MESSAGES, WEATHER and SETTINGS are
                            // reached from other controls.
                            listOf(AppTab.HOME, AppTab.CALENDAR, AppTab.ROSTER).forEach { tab ->
                                NavigationBarItem(
                                    selected = tab == selectedTab,
                                    onClick = { navigate(tab) },
                                    icon = {
                                        Icon(when (tab) {
                                            AppTab.HOME -> Icons.Outlined.Today
                                            AppTab.CALENDAR -> Icons.Outlined.CalendarMonth
                                            else -> Icons.Outlined.CalendarViewMonth
                                        }, null)
                                    },
                                    label = { Text(tab.label) },
                                )
                            }
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.background,
                ) { padding ->
                    when (selectedTab) {
                        // The Home callback saves, then resets to HOME with empty history; its
                        // weather action sets the tab directly, so no history entry is pushed.
                        AppTab.HOME -> HomeScreen(
                            state,
                            {
                                update(it)
                                selectedTab = AppTab.HOME
                                tabHistory.clear()
                            },
                            cloud,
                            { selectedTab = AppTab.WEATHER },
                            padding,
                        )
                        // Picking a day stores its date, which opens the edit dialog below.
                        AppTab.CALENDAR -> CalendarScreen(state, { editingDate = it }, padding)
                        AppTab.ROSTER -> RosterScreen(state, padding)
                        AppTab.MESSAGES -> MessagesScreen(state, cloud, padding)
                        AppTab.WEATHER -> WeatherScreen(state, padding)
                        // SettingsScreen receives update itself, so its changes are saved and
                        // pushed like every other edit.
                        AppTab.SETTINGS -> SettingsScreen(
                            state, ::update, cloud,
                            padding = padding,
                        )
                    }
                }
                // Drawn after the scaffold so it sits on top; saving an empty override removes
                // that date's entry, e.g. clearing a day leaves no key for it, while revert always
                // drops the date.
                editingDate?.let { date ->
                    DayEditDialog(
                        date = date,
                        state = state,
                        onDismiss = { editingDate = null },
                        onSave = { override ->
                            val overrides = state.overrides.toMutableMap()
                            if (override.isEmpty) overrides.remove(date) else overrides[date] = override
                            update(state.copy(overrides = overrides))
                            editingDate = null
                        },
                        onRevert = {
                            update(state.copy(overrides = state.overrides - date))
                            editingDate = null
                        },
                    )
                }
            }
        }
    }
}
