/*
 * Defines the four tabs the app can show, each pairing an Italian label with a filled Material
 * icon.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * HOME is the only tab on which the header can show the configuration warning.
 */
enum class AppTab(val label: String, val icon: ImageVector) {
    HOME("Oggi", Icons.Filled.Home),
    STATS("Statistiche", Icons.Filled.BarChart),
    CALENDAR("Calendario", Icons.Filled.CalendarMonth),
    SETTINGS("Impostazioni", Icons.Filled.Settings),
}
