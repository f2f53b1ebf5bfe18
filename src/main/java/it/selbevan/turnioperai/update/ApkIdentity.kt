/*
 * Identifies an APK by package, version name and code, and signer digests.
 */
package it.selbevan.turnioperai.update

data class ApkIdentity(
    val packageName: String,
    val version: String,
    val code: Long,
    val signers: Set<String>,
)
