/*
 * Suspends while the updater finishes a transfer record, then returns the record it yields.
 */
package it.selbevan.turnioperai.update

internal suspend fun finishRecord(
    updater: DirectApkUpdater,
    record: UpdateTransfer
): UpdateTransfer = updater.finish(record)
