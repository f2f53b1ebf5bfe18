/*
 * Pure checks: dotted-version comparison, an https host and path allow-list for APK URLs, and
 * re-prompt timing after a dismissal.
 */
package it.selbevan.turnioperai.update

import java.net.URI

object UpdatePolicy {
    /**
     * Only three dot-separated groups of 1-6 digits parse, so toInt cannot overflow; other input
     * gives null.
     */
    private fun parts(value: String) =
        value.takeIf { "[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}".toRegex().matches(it) }
            ?.split('.')?.map(String::toInt)

    fun isNewer(remote: String, installed: String): Boolean {
        val next = parts(remote) ?: return false
        val current = parts(installed) ?: return false
        // The first differing part decides: 1.10.0 vs 1.9.3 stops at 10 > 9; equal versions give
        // false.
        for (i in next.indices) if (next[i] != current[i]) return next[i] > current[i]
        return false
    }

    fun trustedApk(url: String) = runCatching {
        val uri = URI(url)
        when {
            uri.scheme != "https" || uri.rawUserInfo != null || uri.port != -1 ||
                uri.fragment != null || !uri.path.endsWith(".apk", true) -> false
            uri.host == "updates.example" -> true
            uri.host == "project-ref.supabase.co" ->
                uri.path.startsWith("/storage/v1/object/public/")
            uri.host == "github.com" ->
                uri.path.startsWith("/example-org/example-app/releases/download/")
            else -> false
        }
    }.getOrDefault(false)

    /**
     * Re-prompts after one day (86,400,000 ms) or if the clock moved backwards.
     */
    fun shouldPrompt(
        version: String,
        dismissedVersion: String,
        dismissedAt: Long,
        now: Long,
    ) = version != dismissedVersion || now - dismissedAt >= 86_400_000 || now < dismissedAt
}
