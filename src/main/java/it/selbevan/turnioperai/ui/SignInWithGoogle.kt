/*
 * Suspending wrapper that hands Google sign-in to the given sync manager.
 */
package it.selbevan.turnioperai.ui

import it.selbevan.turnioperai.data.CloudSyncManager

internal suspend fun signInWithGoogle(manager: CloudSyncManager) {
    manager.signInWithGoogle()
}
