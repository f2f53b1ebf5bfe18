/*
 * Builds a callback that takes a new AppState and hands it to updateState, along with the store,
 * sync manager, scope and state holder captured here.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.runtime.MutableState
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.data.CloudSyncManager
import it.selbevan.turnioperai.model.AppState
import kotlinx.coroutines.CoroutineScope

internal fun updateStateHandler(
    store: AppStore,
    cloudSyncManager: CloudSyncManager,
    scope: CoroutineScope,
    state: MutableState<AppState>,
): (AppState) -> Unit {
    return { updated: AppState ->
        updateState(store, cloudSyncManager, scope, state, updated)
    }
}
