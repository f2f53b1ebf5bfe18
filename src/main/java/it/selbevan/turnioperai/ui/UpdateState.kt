/*
 * Applies an edited AppState: shown at once, saved locally, then pushed to the cloud when signed
 * in, in the given scope, so the push is cancelled if the composition leaves.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.runtime.MutableState
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun updateState(
    store: AppStore,
    cloudSyncManager: CloudSyncManager,
    scope: CoroutineScope,
    state: MutableState<AppState>,
    updated: AppState,
) {
    state.value = updated
    store.save(updated)
    if (cloudSyncManager.isSignedIn) scope.launch { cloudSyncManager.pushLocal(updated) }
}
