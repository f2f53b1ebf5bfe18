/*
 * Downloads an update APK through the system DownloadManager into the external "updates" folder,
 * copies it into the private cache, checks it against the installed app and builds the intents
 * that install it. Transfer state (version, URL, file name, download id, ready flag) is kept in
 * the "direct_apk_transfer" preferences, so restore can recover a transfer after a process
 * restart. The expected order is start, repeated progress polls, finish (which calls verify), then
 * canInstall or permissionIntent, then installerIntent. clear drops the download, the files tied
 * to the saved name and every saved key.
 */
package it.selbevan.turnioperai.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import it.selbevan.turnioperai.BuildConfig
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class DirectApkUpdater(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("direct_apk_transfer", Context.MODE_PRIVATE)
    private val manager: DownloadManager = app.getSystemService(DownloadManager::class.java)!!
    private val cache = File(app.cacheDir, "app-updates").apply { mkdirs() }

    /**
     * Returns the saved transfer or null; saved entries that fail the checks below are wiped
     * through clear before null is returned.
     */
    fun restore(): UpdateTransfer? {
        val version = prefs.getString("version", null) ?: return null
        val url = prefs.getString("url", "").orEmpty()
        val name = prefs.getString("name", "").orEmpty()
        // The name pattern accepts what start generates: "turni-" followed by a UUID and ".apk".
        if (!UpdatePolicy.isNewer(version, BuildConfig.VERSION_NAME) ||
            !UpdatePolicy.trustedApk(url) ||
            !name.matches(Regex("""turni-[a-f0-9-]+\.apk"""))
        ) {
            clear(); return null
        }
        val transfer = UpdateTransfer(
            update = AvailableUpdate(version, url),
            id = prefs.getLong("id", -1L),
            name = name,
            ready = prefs.getBoolean("ready", false),
        )
        // A ready transfer whose cached APK has disappeared is discarded, so the update must be
        // downloaded again.
        if (transfer.ready && !readyFile(transfer).isFile) { clear(); return null }
        val snooze = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        // A ready but snoozed update returns null without clearing, so a later restore can still
        // return the verified file.
        if (transfer.ready && !UpdatePolicy.shouldPrompt(
                version,
                snooze.getString("dismissed_version", "").orEmpty(),
                snooze.getLong("dismissed_at", 0),
                System.currentTimeMillis(),
            )
        ) return null
        return transfer
    }

    private fun save(transfer: UpdateTransfer) = prefs.edit()
        .putString("version", transfer.update.version)
        .putString("url", transfer.update.apkUrl)
        .putString("name", transfer.name)
        .putLong("id", transfer.id)
        .putBoolean("ready", transfer.ready)
        .apply()

    /**
     * Shares the instance lock with clear, which runs first so the previous download and its files
     * are gone before a new one is enqueued.
     */
    @Synchronized
    fun start(update: AvailableUpdate): UpdateTransfer {
        require(UpdatePolicy.isNewer(update.version, BuildConfig.VERSION_NAME) && UpdatePolicy.trustedApk(update.apkUrl))
        clear()
        val name = "turni-${UUID.randomUUID()}.apk"
        val request = DownloadManager.Request(Uri.parse(update.apkUrl))
            .setTitle("Aggiornamento Turni Operai Italia")
            .setDescription("Versione ${update.version}")
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(app, "updates", name)
        // enqueue returns the DownloadManager id, which is persisted at once so progress and clear
        // can find it after a restart.
        return UpdateTransfer(update, manager.enqueue(request), name).also(::save)
    }

    /**
     * Reads one DownloadManager row, and a missing row throws IllegalStateException. The size
     * check runs before the failure check, and a total of -1 (size not yet known) passes it. The
     * third flag is set while paused or pending, and the fourth once the download succeeded.
     */
    fun progress(transfer: UpdateTransfer): TransferProgress = manager.query(
        DownloadManager.Query().setFilterById(transfer.id)
    ).use { cursor ->
        check(cursor != null && cursor.moveToFirst()) { "Scaricamento non disponibile. Riprova." }
        val state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val loaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        check(loaded <= ApkInstallPolicy.MAX_BYTES && total <= ApkInstallPolicy.MAX_BYTES) { "Il file dell’aggiornamento è troppo grande." }
        check(state != DownloadManager.STATUS_FAILED) { "Scaricamento non riuscito. Controlla la connessione e riprova." }
        TransferProgress(loaded, total, state == DownloadManager.STATUS_PAUSED || state == DownloadManager.STATUS_PENDING, state == DownloadManager.STATUS_SUCCESSFUL)
    }

    /**
     * Names containing separators or ".." resolve outside the cache and make require throw.
     */
    fun readyFile(transfer: UpdateTransfer): File = File(cache, transfer.name).also {
        require(it.canonicalFile.parentFile == cache.canonicalFile)
    }

    /**
     * Copies the download into a .part file, renames it to the ready file and verifies it; only
     * then does it remove the DownloadManager entry and save ready = true. Cancellation throws at
     * each checkpoint, and finally deletes the staging file, which no longer exists after a
     * successful rename.
     */
    suspend fun finish(transfer: UpdateTransfer): UpdateTransfer {
        val source = File(app.getExternalFilesDir("updates"), transfer.name)
        val target = readyFile(transfer)
        val stage = File(cache, "${transfer.name}.part")
        try {
            check(source.isFile && source.length() in 1..ApkInstallPolicy.MAX_BYTES) { "Il file scaricato è incompleto." }
            source.inputStream().use { input ->
                stage.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Counting while copying catches a file that grows past the limit after the
                    // length check; 150 MiB takes 2,400 full 64 KiB reads.
                    var total = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        check(total <= ApkInstallPolicy.MAX_BYTES) { "File troppo grande." }
                        output.write(buffer, 0, read)
                    }
                }
            }
            coroutineContext.ensureActive()
            check(stage.renameTo(target)) { "Impossibile preparare l’aggiornamento." }
            verify(transfer)
            coroutineContext.ensureActive()
            // DownloadManager.remove also deletes the downloaded source file.
            manager.remove(transfer.id)
            return transfer.copy(ready = true).also(::save)
        } finally { stage.delete() }
    }

    /**
     * Throws when the ready file is missing, empty, too large or unparsable, or when it fails
     * ApkInstallPolicy.validate against the installed app's package info.
     */
    fun verify(transfer: UpdateTransfer) {
        val file = readyFile(transfer)
        check(file.isFile && file.length() in 1..ApkInstallPolicy.MAX_BYTES) { "Il file dell’aggiornamento non è disponibile. Scaricalo di nuovo." }
        // API 28 and later read signing certificate info; older versions read the legacy
        // signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // Signers are compared as SHA-256 hex digests of each signing certificate.
        fun PackageInfo.identity() = ApkIdentity(
            packageName,
            versionName.orEmpty(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong(),
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners else signatures)
                .orEmpty().map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b.toInt() and 255) } }.toSet(),
        )
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
        val downloaded = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Il file scaricato non è un’applicazione Android valida.")
        ApkInstallPolicy.validate(transfer.update.version, installed.identity(), downloaded.identity())
    }

    /**
     * False until the user lets this app install unknown apps; permissionIntent opens that
     * settings page for this package.
     */
    fun canInstall() = app.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${app.packageName}"),
    )

    fun installerIntent(transfer: UpdateTransfer): Intent {
        check(canInstall())
        // The read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", readyFile(transfer))
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Synchronized
    fun clear() {
        val id = prefs.getLong("id", -1L)
        if (id >= 0) runCatching { manager.remove(id) }
        // Only names matching the generated pattern are deleted, so a stored value cannot point at
        // other files.
        prefs.getString("name", "")?.takeIf { it.matches(Regex("""turni-[a-f0-9-]+\.apk""")) }?.let {
            File(cache, it).delete(); File(cache, "$it.part").delete()
            File(app.getExternalFilesDir("updates"), it).delete()
        }
        prefs.edit().clear().apply()
    }
}
