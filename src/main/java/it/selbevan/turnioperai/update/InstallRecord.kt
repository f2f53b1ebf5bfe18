/*
 * Passes the record to the updater's verify method, the same call as verifyRecord.
 */
package it.selbevan.turnioperai.update

internal fun installRecord(updater: DirectApkUpdater, record: UpdateTransfer) =
    updater.verify(record)
