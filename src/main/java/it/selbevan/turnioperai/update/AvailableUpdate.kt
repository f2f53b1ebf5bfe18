/*
 * Pairs a version name with the download URL of its APK.
 */
package it.selbevan.turnioperai.update

data class AvailableUpdate(val version: String, val apkUrl: String)
