/*
 * Gets a transfer record's current progress from the updater, without suspending.
 */
package it.selbevan.turnioperai.update

internal fun progressOf(updater: DirectApkUpdater, record: UpdateTransfer): TransferProgress =
    updater.progress(record)
