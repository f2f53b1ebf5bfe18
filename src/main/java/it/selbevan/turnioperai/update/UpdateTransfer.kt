/*
 * Pairs an update with a transfer id, file name and readiness flag.
 */
package it.selbevan.turnioperai.update

data class UpdateTransfer(
    val update: AvailableUpdate,
    val id: Long,
    val name: String,
    val ready: Boolean = false,
)
