/*
 * Registers an email account, with the same syncing flag, guest-mode and sync handling as email
 * sign-in.
 */
package it.selbevan.turnioperai.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState

internal suspend fun signUpWithEmail(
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
        val signedUp = manager.signUpWithEmail(email, password)
        // A successful sign-up is not enough on its own; the manager must also report a signed-in
        // user before guest mode ends and the state is synced.
        if (signedUp && manager.isSignedIn) {
            entryPrefs.edit().putBoolean("guest", false).apply()
            guestMode.value = false
            manager.sync(state.value) { state.value = it }
        }
    } finally {
        entrySyncing.value = false
    }
}
