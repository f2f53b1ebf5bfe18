/*
 * Decides whether a downloaded APK may replace the installed app, and turns byte counts into a
 * progress fraction.
 */
package it.selbevan.turnioperai.update

object ApkInstallPolicy {
    const val MAX_BYTES = 150L * 1024 * 1024

    fun validate(advertisedVersion: String, installed: ApkIdentity, downloaded: ApkIdentity) {
        require(downloaded.packageName == installed.packageName) { "Il file scaricato non è Turni Operai Italia." }
        // The version name must equal the advertised one, and the version code must be strictly
        // higher.
        require(downloaded.version == advertisedVersion && downloaded.code > installed.code && UpdatePolicy.isNewer(downloaded.version, installed.version)) { "La versione scaricata non è un aggiornamento valido." }
        require(installed.signers.isNotEmpty() && installed.signers == downloaded.signers) { "La firma dell’aggiornamento non corrisponde all’app installata." }
    }

    /**
     * Example: 75 MiB of 150 MiB gives 0.5, overshoot clamps to 1.0, and a total of zero or less
     * gives null.
     */
    fun progress(bytes: Long, total: Long): Float? =
        if (total > 0) (bytes.toDouble() / total).coerceIn(0.0, 1.0).toFloat() else null
}
