/*
 * Starts an update download from a coroutine and writes each step into Compose state. The UI
 * switches to downloading, and the updater starts on the IO dispatcher. Auto-install and the
 * transfer record are set only after the start succeeds.
 */
package it.selbevan.turnioperai.update

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startDownload(
    ui: MutableState<UpdateUi>,
    updater: DirectApkUpdater,
    update: AvailableUpdate,
    autoInstall: MutableState<Boolean>,
    transfer: MutableState<UpdateTransfer?>
) {
    try {
        ui.value = UpdateUi(stage = UpdateStage.DOWNLOADING)
        val record = withContext(Dispatchers.IO) { updater.start(update) }
        autoInstall.value = true
        transfer.value = record
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        ui.value = UpdateUi(
            stage = UpdateStage.ERROR,
            message = error.message ?: "Impossibile avviare lo scaricamento."
        )
    }
}
