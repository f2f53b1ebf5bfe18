/*
 * The first screen for a user who is not signed in: email and password fields with login and
 * registration, Google sign-in, and a way to continue offline. Buttons are disabled while busy,
 * and the cloud status message is shown below them.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun EntryScreen(
    busy: Boolean,
    message: String,
    onGoogle: () -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onOffline: () -> Unit
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        BrandIntro("Turni Operai", "I tuoi turni sempre con te, anche su più dispositivi.", large = true)
        SettingsCard("Accedi al tuo account", "Salva i turni nel cloud oppure continua senza account.") {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                label = { Text("Email") },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = { onLogin(email, password) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = SmallRound
            ) { Text("Accedi") }
            OutlinedButton(
                onClick = { onRegister(email, password) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = SmallRound
            ) { Text("Registrati") }
            OutlinedButton(
                onClick = onGoogle,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = SmallRound
            ) { Text("Accedi con Google") }
            TextButton(
                onClick = onOffline,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Continua senza account") }
            if (busy) {
                CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
            }
            if (message.isNotBlank()) {
                Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
