/*
 * Top bar: the tab's label, a back arrow while the tab history is not empty, and a warning line
 * while the shifts are not configured.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppHeader(tab: AppTab, showConfigWarning: Boolean, onBack: (() -> Unit)?) {
    TopAppBar(
        title = {
            Column {
                Text(tab.label, fontWeight = FontWeight.Bold)
                if (showConfigWarning) {
                    Text(
                        "Turni non configurati: apri Impostazioni",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Scheda precedente") }
        }
    )
}
