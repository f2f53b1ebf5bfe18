/*
 * Phases of an app update, from offer through install, plus error.
 */
package it.selbevan.turnioperai.update

enum class UpdateStage { AVAILABLE, DOWNLOADING, VERIFYING, PERMISSION, READY, INSTALLING, ERROR }
