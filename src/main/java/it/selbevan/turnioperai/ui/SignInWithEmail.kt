/*
 * Signs in with email and password and raises the syncing flag while it runs; on success it leaves
 * guest mode and syncs the current state.
 */
package it.selbevan.turnioperai.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState

internal suspend fun signInWithEmail(
    manager: CloudSyncManager,
    email: String,
    password: String,
    entryPrefs: SharedPreferences,
    entrySyncing: MutableState<Boolean>,
    guestMode: MutableState<Boolean>,
    state: MutableState<AppState>,
) {
    entrySyncing.value = true
    try {
        val signedIn = manager.signInWithEmail(email, password)
        // If sign-in fails, only the syncing flag changes.
        if (signedIn) {
            entryPrefs.edit().putBoolean("guest", false).apply()
            guestMode.value = false
            manager.sync(state.value) { state.value = it }
        }
    } finally {
        // Runs even if sign-in or sync throws, so the flag is never left raised.
        entrySyncing.value = false
    }
}
