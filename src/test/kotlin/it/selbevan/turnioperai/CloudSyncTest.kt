/*
 * Runs the sign-up, sign-in, Google redirect and cloud sync flows of MainActivity against
 * Backend.standIn, which the tests also read and write directly through payloadFor and storeFor.
 * enter fills the entry screen, openSettings waits for and opens the Settings tab, and signUp
 * creates a new account and waits until its configured state has reached the server and the sync
 * has ended. The conflict tests then write a copy with a different font scale for the same account
 * and tap "Sincronizza ora". After that they check which scale ends up on screen and which in
 * payloadFor. The Supabase client outlives each activity, so dropSession ends the session after
 * every test.
 */
package it.selbevan.turnioperai

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.startup.Initializer
import io.github.jan.supabase.auth.auth
import it.selbevan.turnioperai.data.SupabaseBackend
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Email and Google sign-in, cloud sync with its conflicts, recovery and sign-out. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    init { Backend.standIn; startProviders() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val standIn = Backend.standIn
    /**
     * The tests treat the absence of this tab as proof that the app never got past the entry
     * screen.
     */
    private val settingsTab = hasText("Impostazioni") and hasClickAction()
    private val conflictNotice = "Il cloud contiene dati diversi da quelli del telefono."

    // The Supabase client lives for the whole run; no session may leak into the next test.
    @After
    fun dropSession() = runBlocking {
        // If signOut fails, the local session is cleared anyway, so the next test still starts
        // signed out.
        runCatching { SupabaseBackend.client.auth.signOut() }.onFailure { SupabaseBackend.client.auth.clearSession() }
        // Makes runBlocking return Unit, so the @After method returns nothing as JUnit expects
        // instead of returning a Result.
        Unit
    }

    @Test
    fun emailSignUpThenSignOutThenSignInReachesApp() {
        val email = signUp()
        // Signing out must return to the entry screen and remove the Settings tab.
        tap("Esci")
        rule.waitFor("Accedi con Google")
        assertTrue(rule.onAllNodes(settingsTab).fetchSemanticsNodes().isEmpty())
        enter(email, PASSWORD, "Accedi")
        openSettings()
        // The signed-in email appears in Settings.
        rule.waitFor(email)
    }

    @Test
    fun invalidEmailIsRefusedBeforeSignUp() {
        // The address is refused before any request, so the Settings tab never appears.
        enter("not-an-email", PASSWORD, "Registrati")
        rule.waitFor("Inserisci un'email valida e una password di almeno 6 caratteri")
        assertTrue(rule.onAllNodes(settingsTab).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun shortPasswordIsRefusedBeforeSignIn() {
        // Five characters is one short of the six-character minimum in the message.
        enter(freshEmail(), "12345", "Accedi")
        rule.waitFor("Inserisci un'email valida e una password di almeno 6 caratteri")
        assertTrue(rule.onAllNodes(settingsTab).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun wrongPasswordIsRefused() {
        val email = freshEmail()
        // The account is created directly on the server, so the app's only attempt is the one with
        // the wrong password.
        registerElsewhere(email)
        enter(email, "wrong-$PASSWORD", "Accedi")
        // Matches by substring, since the shown message may carry more text after this start.
        rule.waitFor("Accesso non riuscito", substring = true)
        assertTrue(rule.onAllNodes(settingsTab).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun googleSignInOpensBrowserAndRedirectSignsIn() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // androidx.startup keeps one AppInitializer per JVM, so the library's initializer (named in the
        // manifest, created by reflection like androidx.startup does) ran for the first test's app only.
        (Class.forName("io.github.jan.supabase.auth.SupabaseInitializer").getDeclaredConstructor().newInstance() as Initializer<*>).create(app)
        rule.waitFor("Accedi con Google")
        rule.onNodeWithText("Accedi con Google").performClick()
        var opened: Intent? = null
        // Polls Robolectric's record of started activities and keeps the first intent it finds.
        rule.waitUntil(10_000) { opened = opened ?: shadowOf(app).nextStartedActivity; opened != null }
        val authorize = opened!!.data.toString()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Google sign-in must open the configured host's /auth/v1/authorize with provider=google.
        assertTrue(authorize, authorize.startsWith("${standIn.url}/auth/v1/authorize") && "provider=google" in authorize)

        val browser = URL(authorize).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read directly. The
        // app's callback scheme could not be fetched over HTTP anyway.
        browser.instanceFollowRedirects = false
        val location = browser.getHeaderField("Location")
        assertEquals(302, browser.responseCode)
        // The access token arrives in the fragment of the app's callback URI.
        assertTrue(location, location.startsWith("turnioperai://auth-callback#access_token="))

        // As Android hands the redirect to the running singleTask activity (onNewIntent is protected).
        // ActivityScenario finds its activity by the launch intent, so that is put back afterwards.
        rule.activityRule.scenario.onActivity {
            val launch = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(location)))
            // Puts the launch intent back so the rule can still find this activity.
            it.intent = launch
        }
        openSettings()
        // Settings must show the account the server signed in through Google.
        rule.waitFor("google@standin.local")
    }

    @Test
    fun changeAfterSignInIsPushedToCloud() {
        val email = signUp()
        // The first push carries the default text size of 100.
        rule.waitUntil(10_000) { fontScale(standIn.payloadFor(email)) == 100 }
        tap("A+")
        // A+ must reach the cloud as 110 with no sync tap.
        rule.waitUntil(10_000) { fontScale(standIn.payloadFor(email)) == 110 }
    }

    @Test
    fun cloudCopyFromOtherDeviceIsParkedAndCanBeUsed() {
        val email = signUp()
        parkCloudCopy(email, 120)
        // Using the cloud copy must apply 120 locally, clear the notice and leave the cloud at
        // 120.
        tap("Usa la copia del cloud")
        rule.waitFor("120%")
        assertTrue(!rule.shows(conflictNotice))
        assertEquals(120, fontScale(standIn.payloadFor(email)))
    }

    @Test
    fun keepingPhoneCopyUploadsItAndCloudCopyCanBeRecovered() {
        val email = signUp()
        parkCloudCopy(email, 120)
        tap("Tieni la copia del telefono")
        // Keeping the phone copy uploads 100 over the cloud's 120.
        rule.waitUntil(10_000) { fontScale(standIn.payloadFor(email)) == 100 }
        rule.waitUntil(10_000) { !rule.shows(conflictNotice) }
        // The 120 copy that was replaced must still be recoverable.
        tap("Recupera copia di sicurezza")
        rule.waitFor("120%")
    }

    @Test
    fun keepingPhoneCopyAfterCloudMovedAgainParksNewerCloudCopy() {
        val email = signUp()
        parkCloudCopy(email, 120)
        // The cloud moves on to 130 after 120 was parked, so keeping the phone copy now meets a
        // newer cloud copy.
        standIn.storeFor(email, withFontScale(standIn.payloadFor(email)!!, 130))
        tap("Tieni la copia del telefono")
        rule.waitFor("Il cloud è cambiato. Scegli la copia da usare nelle Impostazioni.")
        // The phone copy must not be uploaded: the cloud stays at 130.
        assertEquals(130, fontScale(standIn.payloadFor(email)))
        tap("Usa la copia del cloud")
        // The newer 130 copy is now the one on offer.
        rule.waitFor("130%")
    }

    @Test
    fun recoveryWithoutCopyShowsMessage() {
        // A guest has never parked a copy, so recovery has nothing to restore.
        rule.enterAsGuest()
        openSettings()
        tap("Recupera copia di sicurezza")
        rule.waitFor("Nessuna copia di sicurezza disponibile")
    }

    /**
     * A random UUID gives each test its own account on a server shared by the whole run.
     */
    private fun freshEmail() = "u-${UUID.randomUUID()}@test.local"

    private fun tap(text: String) {
        // Waits until the text appears, then scrolls to it and clicks.
        rule.waitFor(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun enter(email: String, password: String, button: String) {
        // The Google button marks the entry screen as ready for input.
        rule.waitFor("Accedi con Google")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText(button).performClick()
    }

    private fun openSettings() {
        // Waits because the tab only appears once sign-in has finished.
        rule.waitUntil(10_000) { rule.onAllNodes(settingsTab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(settingsTab).performClick()
    }

    /** Signs up a fresh account through the entry screen, then saves the shifts in Settings. */
    private fun signUp(): String = freshEmail().also { email ->
        enter(email, PASSWORD, "Registrati")
        openSettings()
        rule.waitFor(email)
        tap("Salva turni")
        // Waits until the server's stored state reports isConfigured true after "Salva turni".
        rule.waitUntil(10_000) { standIn.payloadFor(email)?.let { JSONObject(it).getJSONObject("state").getBoolean("isConfigured") } == true }
        // "Esci" is enabled only once the sync is over; "Sincronizza ora" ignores taps until then.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Esci") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Another device stores a copy with the given font scale; "Sincronizza ora" then parks it. */
    private fun parkCloudCopy(email: String, fontScale: Int) {
        // The other device's copy is built from the first push, so that push has to exist first.
        rule.waitUntil(10_000) { standIn.payloadFor(email) != null }
        // The copy is the same payload with only the font scale changed.
        standIn.storeFor(email, withFontScale(standIn.payloadFor(email)!!, fontScale))
        tap("Sincronizza ora")
        rule.waitFor(conflictNotice)
    }

    private fun registerElsewhere(email: String) {
        // Signs up over HTTP at the server's /auth/v1/signup, outside the app.
        val c = URL("${standIn.url}/auth/v1/signup").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // Sends email and password as a JSON body.
        c.outputStream.use { it.write(JSONObject().put("email", email).put("password", PASSWORD).toString().toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /**
     * Replaces state.fontScalePercent and writes the JSON back out, indented by 2.
     */
    private fun withFontScale(payload: String, percent: Int) =
        JSONObject(payload).apply { getJSONObject("state").put("fontScalePercent", percent) }.toString(2)

    /**
     * A null payload gives null, so the waits on it simply keep polling.
     */
    private fun fontScale(payload: String?) = payload?.let { JSONObject(it).getJSONObject("state").getInt("fontScalePercent") }

    /**
     * The same password serves every account these tests create.
     */
    private companion object { const val PASSWORD = "secret-pass" }
}
