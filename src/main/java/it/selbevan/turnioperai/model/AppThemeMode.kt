/*
 * Three theme choices stored in AppState, whose default is SYSTEM.
 */
package it.selbevan.turnioperai.model

enum class AppThemeMode { LIGHT, DARK, SYSTEM }
