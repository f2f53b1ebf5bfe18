/*
 * Shows one Material 3 dialog that takes the user through an in-app update. Everything shown comes
 * from the UpdateUi value: its stage, byte counts, waiting flag and error text. Each stage picks
 * its own title, body, confirm action and dismiss label, so the caller moves the flow forward only
 * by passing a new state and responding to the four callbacks. ApkInstallPolicy.progress turns
 * download progress into a fraction, and a null fraction falls back to an indeterminate bar.
 */
package it.selbevan.turnioperai.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun UpdateDownloadDialog(
    version: String,
    state: UpdateUi,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onPermission: () -> Unit,
    onDismiss: () -> Unit
) {
    // While busy, tapping outside or pressing back does nothing. The explicit dismiss button is
    // handled separately below and is hidden only during VERIFYING.
    val busy = state.stage == UpdateStage.DOWNLOADING ||
        state.stage == UpdateStage.VERIFYING ||
        state.stage == UpdateStage.INSTALLING

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            when (state.stage) {
                // A byte count above zero means an earlier attempt got partway, so the same
                // onDownload action is labelled as a retry. DOWNLOADING, VERIFYING and any other
                // stage reach the last branch and show no confirm button.
                UpdateStage.AVAILABLE, UpdateStage.ERROR -> TextButton(onClick = onDownload) {
                    Text(if (state.bytes > 0L) "Riprova" else "Scarica")
                }
                // INSTALLING keeps the install button so the user can reopen the system
                // confirmation after cancelling it, as that stage's body text says.
                UpdateStage.READY, UpdateStage.INSTALLING -> TextButton(onClick = onInstall) { Text("Installa") }
                UpdateStage.PERMISSION -> TextButton(onClick = onPermission) {
                    Text("Autorizza")
                }
                else -> Unit
            }
        },
        dismissButton = {
            if (state.stage != UpdateStage.VERIFYING) {
                TextButton(onClick = onDismiss) {
                    // Only READY offers "later"; every other stage that shows the button just
                    // closes.
                    Text(if (state.stage == UpdateStage.READY) "Più tardi" else "Chiudi")
                }
            }
        },
        title = {
            Text(
                when (state.stage) {
                    UpdateStage.DOWNLOADING -> "Scaricamento aggiornamento"
                    UpdateStage.VERIFYING -> "Verifica aggiornamento"
                    UpdateStage.PERMISSION -> "Autorizza gli aggiornamenti"
                    UpdateStage.READY -> "Aggiornamento pronto"
                    UpdateStage.INSTALLING -> "Installazione Android"
                    UpdateStage.ERROR -> "Aggiornamento non riuscito"
                    else -> "Aggiornamento disponibile"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Turni Operai Italia $version")
                // This has no else branch, so any stage not listed shows only the version line.
                when (state.stage) {
                    UpdateStage.AVAILABLE -> Text(
                        "L’aggiornamento verrà scaricato qui nell’app. Al termine Android ti chiederà di confermare l’installazione."
                    )
                    UpdateStage.DOWNLOADING -> {
                        // A null result selects the indeterminate bar; otherwise the bar is drawn
                        // from the fraction.
                        val progress = ApkInstallPolicy.progress(state.bytes, state.total)
                        if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                        else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        // The waiting flag takes priority over the percentage. Otherwise the
                        // fraction is scaled and truncated, so 0.457 shows as 45%.
                        Text(
                            if (state.waiting) "In attesa della connessione…"
                            else progress?.let { "${(it * 100).toInt()}%" } ?: "Scaricamento in corso…"
                        )
                        // Bytes are divided by 1,048,576 and formatted with an Italian decimal
                        // comma. For example, 5,242,880 of 10,485,760 bytes reads "5,0 MB di 10,0
                        // MB". A total of zero or less drops the second part.
                        Text(
                            String.format(Locale.ITALY, "%.1f MB", state.bytes / 1_048_576.0) +
                                if (state.total > 0) String.format(Locale.ITALY, " di %.1f MB", state.total / 1_048_576.0)
                                else ""
                        )
                    }
                    UpdateStage.VERIFYING -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("Controllo del file e della firma dell’app…")
                    }
                    UpdateStage.PERMISSION -> Text(
                        "Android richiede di consentire a Turni Operai Italia di installare i propri aggiornamenti. Premi Autorizza, attiva «Consenti da questa fonte» e torna all’app."
                    )
                    UpdateStage.READY -> Text(
                        "Il file è pronto. Premi Installa per aprire la conferma di Android."
                    )
                    UpdateStage.INSTALLING -> Text(
                        "Conferma l’aggiornamento nella finestra di Android. Se l’hai annullato, puoi riprovare."
                    )
                    UpdateStage.ERROR -> Text(state.message)
                }
            }
        }
    )
}
