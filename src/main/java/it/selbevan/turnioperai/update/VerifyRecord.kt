/*
 * Passes a transfer record to the updater's verify method and returns the result.
 */
package it.selbevan.turnioperai.update

internal fun verifyRecord(updater: DirectApkUpdater, record: UpdateTransfer) = updater.verify(record)
