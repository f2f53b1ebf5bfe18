/*
 * Checks a remote catalogue for a newer APK and walks a Compose dialog through the download,
 * verification, permission and install stages. fetchUpdate runs on the IO dispatcher and yields an
 * AvailableUpdate only for a visible, newer entry whose apkUrl passes UpdatePolicy.trustedApk.
 * DirectUpdatePrompt keeps the transfer, the dialog stage, the found update and several flags in
 * remembered state, and three LaunchedEffects react to them: one checks the catalogue, one polls
 * the download and verifies it, and one opens the installer once the download is ready and the
 * screen is resumed. Dismissing the dialog stores the version and time in shared preferences, and
 * shouldPrompt reads them back on later checks.
 */
package it.selbevan.turnioperai.update

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.selbevan.turnioperai.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

// The system property turnioperai.catalogue points the catalogue host at a stand-in.
private val CATALOGUE = System.getProperty("turnioperai.catalogue", "https://catalogue.example") + "/rest/v1/simplex_apps?id=eq.toi&select=payload"
private const val PUBLIC_KEY = "YOUR_PUBLISHABLE_KEY"

/**
 * Returns null for a non-200 status, a missing payload, a hidden entry, a version that is not
 * newer or an untrusted APK URL; network and JSON parsing exceptions go up to the caller.
 */
private suspend fun fetchUpdate(): AvailableUpdate? = withContext(Dispatchers.IO) {
    val connection = URL(CATALOGUE).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8_000; connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK test below and gives null.
        connection.useCaches = false; connection.instanceFollowRedirects = false
        connection.setRequestProperty("apikey", PUBLIC_KEY)
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        // The body must be a JSON array, or the constructor throws; an empty array gives null from
        // optJSONObject(0).
        val payload = JSONArray(body).optJSONObject(0)?.optJSONObject("payload") ?: return@withContext null
        // A payload without visiblePublic counts as visible.
        if (!payload.optBoolean("visiblePublic", true)) return@withContext null
        // optString gives an empty string for a missing key, and that empty string goes to both
        // policy checks as it is.
        val version = payload.optString("version").takeIf {
            UpdatePolicy.isNewer(it, BuildConfig.VERSION_NAME) && UpdatePolicy.trustedApk(payload.optString("apkUrl"))
        } ?: return@withContext null
        AvailableUpdate(version, payload.optString("apkUrl"))
    } finally { connection.disconnect() }
}

/**
 * A new trigger value asks for a fresh catalogue check; enabled false blocks checks and
 * auto-install and hides the dialog.
 */
@Composable fun DirectUpdatePrompt(trigger: Int, enabled: Boolean) {
    val context = LocalContext.current
    val updater = remember { DirectApkUpdater(context) }
    val prefs = remember { context.getSharedPreferences("app_updates", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // A transfer restored from the updater sets the first stage: ready gives READY, unfinished
    // gives DOWNLOADING, none gives AVAILABLE.
    var transfer by remember { mutableStateOf(updater.restore()) }
    var ui by remember { mutableStateOf(UpdateUi(if (transfer?.ready == true) UpdateStage.READY else if (transfer != null) UpdateStage.DOWNLOADING else UpdateStage.AVAILABLE)) }
    var available by remember { mutableStateOf<AvailableUpdate?>(transfer?.update) }
    var checkedAt by remember { mutableStateOf(0L) }
    // A transfer that is already ready when restored is not opened automatically; the user must
    // tap install.
    var autoInstall by remember { mutableStateOf(transfer?.ready != true) }
    var startingJob by remember { mutableStateOf<Job?>(null) }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ -> resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The installer's result is ignored and the stage goes back to READY, so the user can retry.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ui = UpdateUi(UpdateStage.READY)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // When the user comes back from settings, autoInstall follows the permission, so the
        // auto-install effect continues only if access was granted.
        ui = UpdateUi(if (updater.canInstall()) UpdateStage.READY else UpdateStage.PERMISSION)
        autoInstall = updater.canInstall()
    }
    // Does nothing unless the transfer is ready; currentTransfer is captured so later changes to
    // transfer do not affect this run.
    val install: () -> Unit = {
        val currentTransfer = transfer
        if (currentTransfer?.ready == true) {
            if (!updater.canInstall()) {
                ui = UpdateUi(UpdateStage.PERMISSION)
            } else scope.launch {
                try {
                    ui = UpdateUi(UpdateStage.VERIFYING)
                    withContext(Dispatchers.IO) { updater.verify(currentTransfer) }
                    // If the screen left the resumed state while verify ran, the stage falls back
                    // to READY and autoInstall is re-armed, so the installer opens on the next
                    // resume.
                    if (resumed) {
                        ui = UpdateUi(UpdateStage.INSTALLING)
                        installer.launch(updater.installerIntent(currentTransfer))
                    } else { ui = UpdateUi(UpdateStage.READY); autoInstall = true }
                } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                    ui = UpdateUi(UpdateStage.ERROR, message = cause.message ?: "Impossibile aprire l’installazione. Riprova.")
                }
            }
        }
    }

    LaunchedEffect(trigger, enabled) {
        // Checks run only when enabled, with no transfer and while the stage is AVAILABLE, so no
        // check happens during a download, an error or an install.
        if (!enabled || transfer != null || ui.stage != UpdateStage.AVAILABLE) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // Skips re-checks within five minutes: checkedAt 1_000_000 and now 1_200_000 differ by
        // 200_000, which is under 300_000, so the check is skipped; a clock set back before
        // checkedAt allows a new check.
        if (checkedAt != 0L && now >= checkedAt && now - checkedAt < 5 * 60_000L) return@LaunchedEffect
        try {
            val found = fetchUpdate()
            // checkedAt is set only after a fetch without exceptions, so a failed check is retried
            // on the next trigger.
            checkedAt = now
            available = found?.takeIf {
                UpdatePolicy.shouldPrompt(it.version, prefs.getString("dismissed_version", "").orEmpty(), prefs.getLong("dismissed_at", 0L), now)
            }
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {
            // Check failures are ignored.
        }
    }
    // Restarts only when the transfer id changes, not when transfer is replaced by an object with
    // the same id.
    LaunchedEffect(transfer?.id) {
        val item = transfer ?: return@LaunchedEffect
        try {
            if (item.ready) {
                withContext(Dispatchers.IO) { updater.verify(item) }
                ui = UpdateUi(UpdateStage.READY)
                return@LaunchedEffect
            }
            // Progress is polled every 400 ms until the updater reports the download complete.
            var snapshot = withContext(Dispatchers.IO) { updater.progress(item) }
            while (!snapshot.complete) {
                ui = UpdateUi(UpdateStage.DOWNLOADING, snapshot.bytes, snapshot.total, snapshot.waiting)
                delay(400)
                snapshot = withContext(Dispatchers.IO) { updater.progress(item) }
            }
            ui = UpdateUi(UpdateStage.VERIFYING)
            // The verified transfer replaces the old one; its ready flag then drives the
            // auto-install effect.
            transfer = withContext(Dispatchers.IO) { updater.finish(item) }
            ui = UpdateUi(UpdateStage.READY)
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            // Any failure cancels the updater's download and clears the transfer before the error
            // is shown.
            withContext(Dispatchers.IO) { updater.clear() }
            transfer = null
            ui = UpdateUi(
                UpdateStage.ERROR,
                message = cause.message ?: "Scaricamento non riuscito. Riprova.",
            )
        }
    }
    LaunchedEffect(transfer?.ready, ui.stage, resumed, enabled, autoInstall) {
        if (enabled && resumed && transfer?.ready == true && ui.stage == UpdateStage.READY && autoInstall) {
            // The flag is cleared before install runs, so each arming opens the installer at most
            // once.
            autoInstall = false
            install()
        }
    }
    // The effects above keep running even when no dialog is drawn.
    val update = available ?: return
    if (!enabled) return
    // The updater's download is cancelled only if the stage was DOWNLOADING when the dialog
    // closed.
    val close = {
        val unfinished = ui.stage == UpdateStage.DOWNLOADING
        startingJob?.cancel(); startingJob = null; transfer = null; available = null
        prefs.edit().putString("dismissed_version", update.version)
            .putLong("dismissed_at", System.currentTimeMillis()).apply()
        if (unfinished) scope.launch(Dispatchers.IO) { updater.clear() }
        ui = UpdateUi()
    }
    // The callbacks start the download, install, open the permission settings and close; setting
    // transfer from start makes the polling effect begin.
    UpdateDownloadDialog(update.version, ui, {
        startingJob = scope.launch {
            try {
                ui = UpdateUi(UpdateStage.DOWNLOADING)
                autoInstall = true
                transfer = updater.start(update)
            } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                ui = UpdateUi(
                    UpdateStage.ERROR,
                    message = cause.message ?: "Scaricamento non riuscito. Riprova.",
                )
            }
        }
    }, install, { try { permission.launch(updater.permissionIntent()) } catch (_: Exception) { ui = UpdateUi(UpdateStage.ERROR, message = "Impossibile aprire le autorizzazioni Android.") } }, close)
}
