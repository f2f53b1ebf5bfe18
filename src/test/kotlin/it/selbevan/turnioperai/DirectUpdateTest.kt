/*
 * Runs MainActivity under Robolectric through the in-app update flow, from the catalogue offer to
 * the install intent. Each test sets the catalogue entry on Backend.standIn, launches the
 * activity, enters as a guest, and then watches the offer dialog, the request handed to
 * DownloadManager, the unknown-sources permission step and the intent that starts the install.
 * Shadows of the package manager and download manager supply the signatures, archive info and
 * download status the app reads. The helpers are meant to run in order: launch, then enter, then
 * downloadSignedBy, which calls enqueued. After each test, reset closes the scenario and clears
 * the entry.
 */
package it.selbevan.turnioperai

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo

/** A newer catalogue entry offers the update, downloads, verifies and installs it. */
@RunWith(RobolectricTestRunner::class)
class DirectUpdateTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the rule and the fields below are built, and before any test launches an activity.
     */
    init { Backend.standIn; startProviders() }

    /**
     * An empty compose rule launches no activity: the tests start MainActivity themselves through
     * ActivityScenario, and the rule is used only to find nodes and wait for idle.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * These are getters, so every access asks the application for DownloadManager again and takes
     * its shadow anew.
     */
    private val manager get() = app.getSystemService(DownloadManager::class.java)!!
    private val downloads get() = shadowOf(manager) as ShadowDownloadManager
    /**
     * Kept so that launch can close the previous activity before starting another, and reset can
     * close the last one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val apkUrl = "https://updates.example/turni-0.3.14.apk"

    @After
    fun reset() {
        scenario?.close()
        // Clearing the entry means a test that sets none sees an empty catalogue.
        Backend.standIn.catalogueEntry = null
    }

    /**
     * The default version 0.3.14 is one step above the 0.3.13 that enter waits for, so it is
     * offered. The refusal test changes one field at a time from this default.
     */
    private fun entry(version: String = "0.3.14", url: String = apkUrl) =
        JSONObject().put("version", version).put("apkUrl", url)


    private fun launch(entry: JSONObject?) {
        Backend.standIn.catalogueEntry = entry
        // Closing first keeps only one MainActivity alive when open is called several times in one
        // test.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Enters as a guest with saved shifts, if not done yet. */
    private fun enter() {
        // After a relaunch the app may already be past the entry screen, so the wait accepts
        // either the guest button or the version label.
        rule.waitUntil(10_000) { rule.shows("Continua senza account") || rule.shows("Versione 0.3.13") }
        if (rule.shows("Continua senza account")) rule.onNodeWithText("Continua senza account").performClick()
        rule.waitFor("Versione 0.3.13")
        // Only the first run shows the setup; saving the default shifts there makes the app
        // configured for the later steps. performScrollTo is there because the save button may sit
        // below the visible area.
        if (rule.shows("Inizia configurazione")) {
            rule.onNodeWithText("Inizia configurazione").performClick()
            rule.onNodeWithText("Salva turni").performScrollTo().performClick()
        }
    }

    private fun open(entry: JSONObject?) { launch(entry); enter() }

    /** The request the app handed to the system DownloadManager. */
    private fun enqueued(): ShadowDownloadManager.ShadowRequest {
        rule.waitUntil(10_000) { downloads.requestCount == 1 }
        // With exactly one request queued, the first row of an unfiltered query is that request.
        // Its id is used to fetch the Request, and its shadow is used to read uri, destination and
        // mime type and to set the status.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        return Shadow.extract(downloads.getRequest(id))
    }

    /** The catalogue answer comes from another thread: keep the UI running a while and see no dialog. */
    private fun assertNoOffer() {
        // Twenty rounds of 100 ms is about two seconds. Each round drains the main looper and the
        // compose rule, so an answer that arrived on another thread would have shown its dialog
        // before the assertion.
        repeat(20) {
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle()
            assertFalse(rule.shows("Aggiornamento disponibile"))
        }
    }

    /**
     * Each string becomes one Signature in a SigningInfo whose shadow reports them as the signers.
     */
    private fun signing(vararg signers: String) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.map(::Signature).toTypedArray())
    }

    /** Accepts the offer and lets the system download finish with a file that claims the given signers. */
    private fun downloadSignedBy(signer: String): ShadowDownloadManager.ShadowRequest {
        // The installed app is given the signer "cafe", so downloadSignedBy("cafe") matches it and
        // "beef" does not.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing("cafe")
        rule.onNodeWithText("Scarica").performClick()
        val request = enqueued()
        val name = request.destination.lastPathSegment!!
        // The directory may not exist yet in the test filesystem, hence mkdirs. The bytes only
        // need to be present, not to form a real APK.
        File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { 7 }) }
        // The archive info is registered under cacheDir/app-updates with the same file name, not
        // under the download destination, so only a lookup at that path gets it.
        val ready = File(File(app.cacheDir, "app-updates"), name).absolutePath
        shadowOf(app.packageManager).setPackageArchiveInfo(ready, PackageInfo().apply {
            packageName = app.packageName; versionName = "0.3.14"; longVersionCode = 23; signingInfo = signing(signer)
        })
        // The status is set last, after the file and the archive info are in place, so the app
        // only sees the download as complete once everything it checks exists.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return request
    }

    @Test
    fun newerEntryIsOfferedDownloadedVerifiedAndInstalled() {
        // With installs from this app not allowed, the flow has to stop at the authorize step
        // before it can install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch(entry())
        rule.waitFor("Continua senza account")
        assertNoOffer() // no check before entry
        enter()
        rule.waitFor("Aggiornamento disponibile")
        // The offer names the app with the entry's version.
        rule.onNodeWithText("Turni Operai Italia 0.3.14").assertExists()

        val request = downloadSignedBy("cafe")
        assertEquals(apkUrl, request.uri.toString())
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        rule.waitFor("Autorizza gli aggiornamenti")
        File(request.destination.path!!).delete() // as the system's remove does once the copy is verified
        rule.onNodeWithText("Autorizza").performClick()
        rule.waitForIdle()
        // The started activity must be the unknown-sources settings screen for this package. The
        // permission is switched on before RESULT_OK is delivered, so the app's check after the
        // result passes.
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.action)
            assertEquals("package:${app.packageName}", asked.intent.dataString)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        rule.waitFor("Installazione Android")
        // The test dispatcher resumes after verify on the IO thread, so the stage can show before the launch.
        rule.waitUntil(10_000) { var started = false; scenario!!.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }; started }
        scenario!!.onActivity { activity ->
            val install = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data!!.scheme)
            assertEquals("${app.packageName}.updates", install.data!!.authority)
            // Masking with the flag tests that one bit only; any other flags on the intent do not
            // affect the check.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Test
    fun entriesThePolicyRefusesAreNotOffered() {
        // Three entries, each refused for one reason: a version equal to the installed 0.3.13,
        // visiblePublic set to false, and a plain http URL.
        for (refused in listOf(
            entry(version = "0.3.13"),
            entry().put("visiblePublic", false),
            entry(url = "http://updates.example/turni-0.3.14.apk"),
        )) {
            open(refused)
            assertNoOffer()
        }
    }

    @Test
    fun closedOfferIsNotRepeatedOnNextLaunch() {
        open(entry())
        rule.waitFor("Aggiornamento disponibile")
        // Closing the dialog dismisses this version. The relaunch below, with the same entry, must
        // then show no offer.
        rule.onNodeWithText("Chiudi").performClick()
        rule.waitUntil(10_000) { !rule.shows("Aggiornamento disponibile") }
        open(entry())
        assertNoOffer()
    }

    @Test
    fun failedDownloadShowsErrorAndDropsTheTransfer() {
        open(entry())
        rule.waitFor("Aggiornamento disponibile")
        rule.onNodeWithText("Scarica").performClick()
        // Marking the one queued request as failed is what drives the error dialog.
        enqueued().status = DownloadManager.STATUS_FAILED
        rule.waitFor("Aggiornamento non riuscito")
        rule.onNodeWithText("Scaricamento non riuscito. Controlla la connessione e riprova.").assertExists()
        // The failed transfer must be removed from DownloadManager, not left behind.
        rule.waitUntil(10_000) { downloads.requestCount == 0 }
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() {
        // Because installs are already allowed, there is no authorize step and the flow goes
        // straight from download to verification.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open(entry())
        rule.waitFor("Aggiornamento disponibile")
        downloadSignedBy("beef")
        rule.waitFor("Aggiornamento non riuscito")
        rule.onNodeWithText("La firma dell’aggiornamento non corrisponde all’app installata.").assertExists()
        rule.waitUntil(10_000) { downloads.requestCount == 0 }
        // The application recorded no started activity, so no install was launched for the
        // rejected file.
        assertEquals(null, shadowOf(app as android.app.Application).nextStartedActivity)
    }
}
