/*
 * Display state of an update: stage, byte progress, waiting flag, error text.
 */
package it.selbevan.turnioperai.update

data class UpdateUi(
    val stage: UpdateStage = UpdateStage.AVAILABLE,
    val bytes: Long = 0,
    val total: Long = -1,
    val waiting: Boolean = false,
    val message: String = "",
)
