/*
 * Holds a transfer's bytes so far, its total size, and its waiting and complete flags.
 */
package it.selbevan.turnioperai.update

data class TransferProgress(
    val bytes: Long,
    val total: Long,
    val waiting: Boolean,
    val complete: Boolean
)
