/*
 * Pure unit tests of the update rules: UpdatePolicy decides whether a catalogue version is newer,
 * whether its APK URL is allowed, and whether a dismissed version may be offered again;
 * ApkInstallPolicy checks a downloaded APK's identity against the installed app and turns byte
 * counts into progress. Every refused input differs from an accepted one in a single respect, so
 * each rule is tested on its own.
 */
package it.selbevan.turnioperai

import it.selbevan.turnioperai.update.*
import org.junit.Assert.*
import org.junit.Test

class UpdateRulesTest {
    @Test
    fun onlyHigherWellFormedVersionsAreNewer() {
        // Versions are compared part by part as numbers, so 10 ranks above 9.
        assertTrue(UpdatePolicy.isNewer("1.10.0", "1.9.3"))
        // Equal or lower versions, a two-part version, a prefix, a suffix, an oversized part and
        // an empty string are all not newer.
        listOf("0.3.13", "0.2.99", "0.4", "v0.4.0", "0.4.0-beta", "1234567.0.0", "")
            .forEach { assertFalse(it, UpdatePolicy.isNewer(it, "0.3.13")) }
        // A malformed installed version makes even a higher candidate count as not newer.
        assertFalse(UpdatePolicy.isNewer("1.0.0", "0.3"))
    }

    @Test
    fun apkUrlMustBeHttpsApkOnAllowedHostAndPath() {
        listOf("https://updates.example/a.apk", "https://project-ref.supabase.co/storage/v1/object/public/b/a.APK",
            "https://github.com/example-org/example-app/releases/download/v1/a.apk"
        ).forEach { assertTrue(it, UpdatePolicy.trustedApk(it)) }
        // Each URL breaks one rule: plain http, user info, an explicit port, a fragment, a non-apk
        // extension, a longer host that starts with the allowed one, a storage path other than
        // public, another GitHub owner, and a space.
        listOf("http://updates.example/a.apk", "https://u@updates.example/a.apk", "https://updates.example:443/a.apk",
            "https://updates.example/a.apk#x", "https://updates.example/a.zip", "https://updates.example.evil.com/a.apk",
            "https://project-ref.supabase.co/storage/v1/object/sign/b/a.apk",
            "https://github.com/other/example-app/releases/download/v1/a.apk", "https://updates.example/a b.apk"
        ).forEach { assertFalse(it, UpdatePolicy.trustedApk(it)) }
    }

    @Test
    fun dismissedVersionWaitsOneDayUnlessClockGoesBack() {
        val day = 86_400_000L
        // A version other than the dismissed one is offered at once. The dismissed one waits until
        // a full day has passed, and is offered again if the clock reads earlier than the
        // dismissal time.
        assertTrue(UpdatePolicy.shouldPrompt("0.3.15", "0.3.14", 1000, 1001))
        assertFalse(UpdatePolicy.shouldPrompt("0.3.14", "0.3.14", 1000, 1000 + day - 1))
        assertTrue(UpdatePolicy.shouldPrompt("0.3.14", "0.3.14", 1000, 1000 + day))
        assertTrue(UpdatePolicy.shouldPrompt("0.3.14", "0.3.14", 1000, 999))
    }

    @Test
    fun installNeedsSamePackageAdvertisedHigherVersionAndSameSigners() {
        val installed = ApkIdentity("it.selbevan.turnioperai", "0.3.13", 22, setOf("s1"))
        val ok = installed.copy(version = "0.3.14", code = 23)
        // validate throws IllegalArgumentException on refusal; this call passing shows the
        // unchanged package with a higher version and code is accepted.
        ApkInstallPolicy.validate("0.3.14", installed, ok)
        fun refused(adv: String, dl: ApkIdentity, msg: String, inst: ApkIdentity = installed) = assertTrue(
            assertThrows(IllegalArgumentException::class.java) { ApkInstallPolicy.validate(adv, inst, dl) }.message!!.contains(msg))
        refused("0.3.14", ok.copy(packageName = "it.other"), "file scaricato")
        refused("0.3.15", ok, "versione")
        refused("0.3.14", ok.copy(code = 22), "versione")
        refused("0.3.13", ok.copy(version = "0.3.13"), "versione")
        refused("0.3.14", ok.copy(signers = setOf("s2")), "firma")
        refused("0.3.14", ok.copy(signers = setOf("s1", "s2")), "firma")
        // Empty signer sets on both sides are still refused, so matching signers only pass when
        // there is at least one.
        refused("0.3.14", ok.copy(signers = emptySet()), "firma", installed.copy(signers = emptySet()))
    }

    @Test
    fun progressIsClampedFractionOrNullWithoutTotal() {
        // 75L shl 20 is 75 MiB, so a result of 0.5 means MAX_BYTES is twice that.
        assertEquals(0.5f, ApkInstallPolicy.progress(75L shl 20, ApkInstallPolicy.MAX_BYTES)!!, 0f)
        // More bytes than the total clamps to 1, and a total of 0 gives null rather than a
        // fraction.
        assertEquals(listOf(1f, null), listOf(ApkInstallPolicy.progress(200, 100), ApkInstallPolicy.progress(10, 0)))
    }
}
