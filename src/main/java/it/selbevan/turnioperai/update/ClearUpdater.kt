/*
 * Forwards to the updater's clear method and returns its result unchanged.
 */
package it.selbevan.turnioperai.update

internal fun clearUpdater(updater: DirectApkUpdater) = updater.clear()
