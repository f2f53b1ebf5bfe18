/*
 * Builds the app's root screen around one AppState, kept in Compose state, that is loaded from
 * AppStore and kept in sync through CloudSyncManager. The screen chosen depends on a fixed order
 * of checks: a loading text until cloud initialization ends, then the entry screen when the user
 * is neither signed in nor a guest, then a tabbed scaffold. Edits from the screens go through
 * update, which saves locally and pushes to the cloud when signed in. Tab navigation keeps a
 * saveable back stack used by both the system back key and the top-bar arrow. The guest flag is
 * stored in the "entry_mode" preferences and cleared whenever a sign-in is seen.
 */
package it.selbevan.turnioperai.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.update.DirectUpdatePrompt
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Root composable; updateCheckTrigger is forwarded to DirectUpdatePrompt as its trigger, so a new
 * value lets the host ask for a fresh update check, and it also re-reads the account, so a session
 * that arrived through the sign-in redirect is picked up.
 */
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
    val selectedTab = rememberSaveable { mutableStateOf(AppTab.HOME) }
    // The back stack is saved as enum names and rebuilt with valueOf, e.g. [HOME, CALENDAR] is
    // saved as ["HOME", "CALENDAR"].
    val tabHistory = rememberSaveable(saver = listSaver<SnapshotStateList<AppTab>, String>(
        save = { tabs -> tabs.map { it.name } },
        restore = { names -> mutableStateListOf<AppTab>().apply { addAll(names.map { AppTab.valueOf(it) }) } }
    )) { mutableStateListOf<AppTab>() }
    // Not saveable: after recreation the state is read again from the store, which update keeps
    // current.
    val state = remember { mutableStateOf(store.load()) }
    // A non-null date opens DayEditDialog over the scaffold.
    val editingDate = remember { mutableStateOf<LocalDate?>(null) }
    var cloudReady by remember { mutableStateOf(false) }
    // True only during an email login or registration, so the config-loading text can show while
    // the cloud data arrives.
    val authBusy = remember { mutableStateOf(false) }
    val offlineMode = remember { mutableStateOf(entryPrefs.getBoolean("guest", false)) }
    // Saves locally, then pushes to the cloud when signed in.
    val update = remember { updateStateHandler(store, cloud, scope, state) }
    val content = remember { TurniOperaiAppContent(selectedTab, tabHistory, store, cloud, scope, state, editingDate) }

    // Tasto indietro di sistema: prima chiudo la modifica, poi torno alla scheda precedente.
    BackHandler(enabled = editingDate.value != null || tabHistory.isNotEmpty()) {
        when {
            editingDate.value != null -> editingDate.value = null
            else -> selectedTab.value = tabHistory.removeAt(tabHistory.lastIndex)
        }
    }

    // currentState reads the state holder on each call, so the cloud sees the latest local value;
    // onStateFromCloud replaces the in-memory state directly.
    LaunchedEffect(cloud) {
        try {
            cloud.initialize(
                currentState = { state.value },
                onStateFromCloud = { cloudState -> state.value = cloudState }
            )
            if (cloud.isSignedIn) {
                offlineMode.value = false
                entryPrefs.edit().putBoolean("guest", false).apply()
            }
        } finally {
            // Set in finally so a failing initialize still leaves the loading screen.
            cloudReady = true
        }
    }
    // A new trigger after start syncs, which first re-reads the session: this is how a browser
    // sign-in, whose session arrives through MainActivity, reaches the account state.
    LaunchedEffect(updateCheckTrigger) {
        if (cloudReady) cloud.sync(state.value) { state.value = it }
    }

    // Keys the effect below, so a sign-in not handled by the email callbacks, such as the Google
    // flow, also clears guest mode.
    val signedIn = cloud.isSignedIn
    LaunchedEffect(signedIn) {
        if (cloud.isSignedIn) {
            offlineMode.value = false
            entryPrefs.edit().putBoolean("guest", false).apply()
        }
    }

    TurniOperaiTheme(mode = state.value.themeMode, fontScalePercent = state.value.fontScalePercent) {
        // Il popup di aggiornamento compare solo quando l'app è avviata e pronta.
        DirectUpdatePrompt(
            trigger = updateCheckTrigger,
            enabled = cloudReady && state.value.isConfigured &&
                (offlineMode.value || cloud.isSignedIn) && editingDate.value == null,
        )
        // Branch order matters: sign-in is checked before configuration, so a guest or signed-in
        // user is never sent back to the entry screen by an unconfigured state.
        when {
            !cloudReady -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Avvio di Turni Operai Italia…") }
            }
            !cloud.isSignedIn && !offlineMode.value -> {
                EntryScreen(
                    busy = cloud.isBusy,
                    message = cloud.statusMessage,
                    onGoogle = {
                        scope.launch {
                            // Errors from opening the browser are swallowed, and the user stays on
                            // the entry screen.
                            runCatching { signInWithGoogle(cloud) }
                        }
                    },
                    // The helpers raise authBusy for the whole call, so the check at the
                    // configuration-loading branch covers the gap before the cloud data arrives.
                    onLogin = { email, password ->
                        scope.launch { signInWithEmail(cloud, email, password, entryPrefs, authBusy, offlineMode, state) }
                    },
                    onRegister = { email, password ->
                        scope.launch { signUpWithEmail(cloud, email, password, entryPrefs, authBusy, offlineMode, state) }
                    },
                    onOffline = {
                        offlineMode.value = true
                        entryPrefs.edit().putBoolean("guest", true).apply()
                    },
                )
            }
            // Shows a wait message while a cloud fetch may still supply a configuration.
            !state.value.isConfigured && (authBusy.value || cloud.isBusy) -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Recupero della configurazione…") }
            }
            else -> {
                // An unconfigured state reaches the scaffold too: the header warns and Home's
                // configure action opens Settings.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = { AppHeaderSlot(tabHistory, selectedTab, state) },
                    bottomBar = { BottomNavigationSlot(selectedTab, tabHistory) },
                    containerColor = MaterialTheme.colorScheme.background,
                    content = { content(it) },
                )
                // Drawn after the scaffold so it sits on top; saving an empty override removes
                // that date's entry, e.g. clearing a day leaves no key for it, while revert always
                // drops the date.
                editingDate.value?.let { date ->
                    DayEditDialog(
                        date = date,
                        state = state.value,
                        onDismiss = { editingDate.value = null },
                        onSave = { override ->
                            val overrides = state.value.overrides.toMutableMap()
                            if (override.isEmpty) overrides.remove(date) else overrides[date] = override
                            update(state.value.copy(overrides = overrides))
                            editingDate.value = null
                        },
                        onRevert = {
                            update(state.value.copy(overrides = state.value.overrides - date))
                            editingDate.value = null
                        },
                    )
                }
            }
        }
    }
}
