package it.selbevan.turnioperai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    init { Backend.standIn; startProviders() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsEntryThenGuestReachesHome() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Continua senza account").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Continua senza account").performClick()
        rule.onAllNodesWithText("Impostazioni").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }
}
