/*
 * Calls the updater's clear method, with the same body as clearUpdater.
 */
package it.selbevan.turnioperai.update

internal fun clearUpdaterAfterVerify(updater: DirectApkUpdater) = updater.clear()
