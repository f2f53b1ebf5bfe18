/*
 * Drives MainActivity through whole user flows with the Compose test rule: entering as a guest,
 * setting a shift cycle, Home, the calendar, the day editor, statistics, theme and text size,
 * backup, and tab history. Most tests first call configure, which replaces the cycle in Settings
 * and returns to Oggi, so each expected shift follows from the cycle and start offset passed in.
 * The private helpers find controls by visible text together with a click action or editable text,
 * and scroll to them first. Tests that check persistence reload AppStore from the activity after
 * acting through the UI, so they prove what was written and not only what was drawn.
 */
package it.selbevan.turnioperai

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performSemanticsAction
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.model.AppThemeMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Backend.standIn must exist, with its host properties set, before the rule launches the
     * activity. Touching it here does that once per run.
     */
    init { Backend.standIn; startProviders() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring a click action skips plain labels that share the tab's name.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Scrolls first, so buttons further down a scrolling page can still be clicked.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Only text fields carry EditableText, so this matches a field by its label and not a Text
     * with the same words.
     */
    private fun field(label: String) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasText(label)).performScrollTo()
    /**
     * Restricting the match to nodes inside a dialog picks "Salva" or "Ferie" in the dialog and
     * not a control with the same name behind it.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * Returns the field's current content, not its label.
     */
    private fun SemanticsNodeInteraction.editableText() = fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Builds the calendar header from the Italian month name, which Java gives in lower case, so
     * the first letter is raised and the year appended, e.g. "Giugno " plus the year.
     */
    private fun monthTitle(month: YearMonth) =
        month.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN).replaceFirstChar { it.uppercase() } + " ${month.year}"

    /** A custom cycle, in place of the default four days, that starts the given number of days from today. */
    private fun configure(startOffsetDays: Long, vararg cycle: String) {
        rule.enterAsGuest()
        tab("Impostazioni")
        button("Ciclo personalizzato")
        // Removes the four default entries, so the cycle holds only the shifts passed in.
        repeat(4) { button("Togli l'ultimo") }
        // Each name appends one day to the cycle, in the given order.
        cycle.forEach { button("+ $it") }
        // The start date is today plus the offset. With -1 and Mattino, Pomeriggio, Notte, Riposo,
        // yesterday is Mattino, so today is Pomeriggio and tomorrow is Notte.
        field("Data di inizio (aaaa-mm-gg)").performTextReplacement(LocalDate.now().plusDays(startOffsetDays).toString())
        button("Salva turni")
        tab("Oggi")
    }

    @Test
    fun startShowsEntryThenGuestReachesHomeAndTheChoiceIsKept() {
        // The start and entry texts are drawn on the window background, so it must be light.
        assertEquals(android.graphics.Color.WHITE, (rule.activity.window.decorView.background as ColorDrawable).color)
        rule.enterAsGuest()
        assertTrue(rule.shows("Inizia configurazione"))
        // After the activity is recreated, the app must open straight on Home. Seeing "Inizia
        // configurazione" without "Continua senza account" shows that the guest choice was kept.
        rule.activityRule.scenario.recreate()
        rule.waitFor("Inizia configurazione")
        assertTrue(!rule.shows("Continua senza account"))
    }

    @Test
    fun rotationFromSettingsDrivesHome() {
        configure(-1, "Mattino", "Pomeriggio", "Notte", "Riposo")
        // Offset -1 places today on the second cycle entry, Pomeriggio, at 14:00 - 22:00.
        rule.onNode(hasText("TURNO DI OGGI") and hasText("Pomeriggio") and hasText("14:00 - 22:00")).assertExists()
        rule.onNode(hasText("Prossimo turno") and hasText("Notte") and hasText("Domani · 22:00 - 06:00")).assertExists()
        assertTrue(rule.shows("Ferie residue") && rule.shows("Sabati lavorati"))
        assertTrue(!rule.shows("Turni non configurati: apri Impostazioni"))
        // Home's own month calendar hands a tapped day to the day editor.
        val today = hasContentDescription(", oggi", substring = true)
        // The calendar sits inside Home's scrolling column, so that column is scrolled to the cell
        // whose content description contains ", oggi" before the cell is tapped.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Il tuo calendario"))).performScrollToNode(today)
        rule.clickOpeningDialog(rule.onNode(today))
        assertTrue(rule.shows("Turno generato: Pomeriggio (14:00 - 22:00)"))
    }

    @Test
    fun calendarPagesMonthsAndOpensTheSelectedDay() {
        // A one-entry cycle makes every day Mattino, so the day that gets tapped shows the same
        // generated shift.
        configure(0, "Mattino")
        tab("Calendario")
        val month = YearMonth.now()
        assertTrue(rule.shows(monthTitle(month)))
        rule.onNodeWithContentDescription("Mese successivo").performClick()
        // Paging forward must replace the title, so the current month's title has to be gone.
        assertTrue(rule.shows(monthTitle(month.plusMonths(1))) && !rule.shows(monthTitle(month)))
        rule.onNodeWithContentDescription("Mese precedente").performClick()
        // Paging back restores the current month, so today's cell exists again to be tapped.
        rule.clickOpeningDialog(rule.onNode(hasContentDescription(", oggi", substring = true)).performScrollTo())
        rule.onNode(isDialog()).assertExists()
        assertTrue(rule.shows("Turno generato: Mattino (06:00 - 14:00)"))
    }

    @Test
    fun dayEditSavesLeaveAndCustomHoursThenReverts() {
        configure(0, "Mattino")
        // "Tocca per modificare" on today's card opens the day editor.
        rule.clickOpeningDialog(rule.onNodeWithText("Tocca per modificare"))
        dialogButton("Ferie")
        // Choosing Ferie fills the leave field with 480 minutes, the length of the 06:00 - 14:00
        // shift.
        assertEquals("480", field("Permesso/ferie (minuti)").editableText())
        field("Nota").performTextReplacement("Visita")
        dialogButton("Salva")
        rule.onNode(hasText("TURNO DI OGGI") and hasText("Ferie")).assertExists()
        // The expected "-8,00 h" is -480 minutes as formatDecimalHours writes it.
        assertTrue(rule.shows("-8,00 h"))

        rule.clickOpeningDialog(rule.onNodeWithText("Tocca per modificare"))
        // The note saved by the first edit must come back when the editor reopens.
        assertEquals("Visita", field("Nota").editableText())
        dialogButton("Turno generato")
        // Leave is cleared and custom times are set, so the saved day keeps the generated Mattino
        // shift but with 07:00 - 15:00.
        field("Permesso/ferie (minuti)").performTextReplacement("")
        field("Inizio personalizzato").performTextReplacement("07:00")
        field("Fine personalizzata").performTextReplacement("15:00")
        dialogButton("Salva")
        rule.onNode(hasText("TURNO DI OGGI") and hasText("Mattino") and hasText("07:00 - 15:00")).assertExists()

        rule.clickOpeningDialog(rule.onNodeWithText("Tocca per modificare"))
        // Ripristina must bring back the generated 06:00 - 14:00 on Home and leave no stored
        // overrides.
        dialogButton("Ripristina")
        rule.onNode(hasText("TURNO DI OGGI") and hasText("06:00 - 14:00")).assertExists()
        assertTrue(AppStore(rule.activity).load().overrides.isEmpty())
    }

    @Test
    fun statsCountTheShownMonth() {
        configure(0, "Mattino")
        tab("Statistiche")
        val month = YearMonth.now()
        // With Mattino on every day, each day of the month counts as working, so the count equals
        // lengthOfMonth (28 to 31).
        assertTrue(rule.shows("${month.lengthOfMonth()} giorni lavorativi nel mese"))
        val (days, overtime, shifts, saturdays) = listOf("Giorni lavorativi", "Straordinari", "Turni lavorati", "Sabati / riposi")
            .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot }
        // Checks a two-by-two grid: Straordinari sits right of Giorni lavorativi on the same top
        // line, Turni lavorati starts below them, and Sabati / riposi sits right of Turni
        // lavorati.
        assertTrue(overtime.left > days.right && overtime.top == days.top && shifts.top > days.bottom && saturdays.left > shifts.right)
        // The right-hand cell must not spill past the right edge of the screen.
        assertTrue(overtime.right <= rule.onRoot().fetchSemanticsNode().boundsInRoot.right)
        rule.onNodeWithContentDescription("Mese precedente").performClick()
        assertTrue(rule.shows(monthTitle(month.minusMonths(1))))
        assertTrue(rule.shows("${month.minusMonths(1).lengthOfMonth()} giorni lavorativi nel mese"))
    }

    @Test
    fun themeAndFontScaleApplyAndAreSaved() {
        rule.enterAsGuest()
        tab("Impostazioni")
        // GetTextLayoutResult returns the laid-out "Dimensione testo" label. Its layoutInput
        // carries the density and text style actually used to draw it.
        fun layout() = mutableListOf<TextLayoutResult>().also { results ->
            rule.onNodeWithText("Dimensione testo").performScrollTo().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        }.single().layoutInput
        button("Scuro")
        button("A+")
        assertTrue(rule.shows("110%"))
        val after = layout()
        // The app multiplies the system font scale: a system scale of 1.0 must become 1.1, within
        // 0.001.
        assertEquals(rule.density.fontScale * 1.1f, after.density.fontScale, 0.001f)
        // This is the label's text colour expected once Scuro is chosen.
        assertEquals(Color(0xFFE8ECF4), after.style.color)
        // Reloading AppStore shows that theme and text size were saved, not only applied.
        val saved = AppStore(rule.activity).load()
        assertEquals(AppThemeMode.DARK, saved.themeMode)
        assertEquals(110, saved.fontScalePercent)
    }

    @Test
    fun backupExportDeleteAndImport() {
        configure(0, "Mattino")
        tab("Impostazioni")
        button("Esporta backup")
        // The exported text is kept so it can be pasted back after the delete.
        val backup = field("Backup esportato").editableText()
        button("Elimina tutti i dati")
        dialogButton("Elimina")
        // Once everything is deleted, Home offers "Inizia configurazione" again, because no cycle
        // is left.
        assertTrue(rule.shows("Inizia configurazione"))

        tab("Impostazioni")
        // Invalid text must be refused with a message before the real backup is pasted.
        field("Incolla un backup").performTextReplacement("non è un backup")
        button("Importa backup")
        assertTrue(rule.shows("Backup non valido"))
        field("Incolla un backup").performTextReplacement(backup)
        button("Importa backup")
        assertTrue(rule.shows("Backup importato"))
        tab("Oggi")
        // The imported backup brings back the Mattino cycle on Home.
        rule.onNode(hasText("TURNO DI OGGI") and hasText("Mattino")).assertExists()
    }

    @Test
    fun tabsKeepABackHistory() {
        rule.enterAsGuest()
        tab("Oggi")
        // The first tab has no history, so no back control is shown.
        rule.onNodeWithContentDescription("Scheda precedente").assertDoesNotExist()
        tab("Calendario")
        tab("Statistiche")
        // System back from Statistiche must land on Calendario, which is recognised by its empty
        // state.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.shows("Calendario vuoto"))
        // The on-screen back control then goes from Calendario to Oggi, where the history ends and
        // the control disappears.
        rule.onNodeWithContentDescription("Scheda precedente").performClick()
        assertTrue(rule.shows("Inizia configurazione"))
        rule.onNodeWithContentDescription("Scheda precedente").assertDoesNotExist()
        button("Inizia configurazione")
        // "Inizia configurazione" must lead to the page holding "Salva turni".
        assertTrue(rule.shows("Salva turni"))
    }
}
