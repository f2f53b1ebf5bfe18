/*
 * Starts a transfer for an available update through the updater on the caller's thread.
 */
package it.selbevan.turnioperai.update

internal fun startTransfer(updater: DirectApkUpdater, update: AvailableUpdate): UpdateTransfer =
    updater.start(update)
