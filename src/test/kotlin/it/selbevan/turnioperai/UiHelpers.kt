package it.selbevan.turnioperai

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Whether any node on screen shows the text. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }

/** Waits for the entry screen and continues without an account. */
fun ComposeTestRule.enterAsGuest() {
    waitFor("Continua senza account")
    onNodeWithText("Continua senza account").performClick()
}
