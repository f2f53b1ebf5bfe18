/*
 * Starts MainActivity against Backend.standIn and waits until the "Avvio di Turni Operai Italia…"
 * text is gone. It then prints the complete semantics tree, so the first real screen can be read
 * from the test output.
 */
package it.selbevan.turnioperai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: MainActivity under Robolectric with the stand-in, printing what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    /**
     * Touching Backend.standIn starts it and sets the host properties before the rule launches the
     * activity. startProviders then brings up the androidx.startup provider.
     */
    init { Backend.standIn; startProviders() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        println("Stand-in: ${Backend.standIn.url}")
        // The test fails after 10 seconds if the start text is still on screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Avvio di Turni Operai Italia…").fetchSemanticsNodes().isEmpty() }
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
