/*
 * Builds the home screen from an AppState. When the state is not configured, it shows only an
 * intro and a button that calls onConfigure. Otherwise it works out today's shift, the next
 * working date within 366 days, this month's metrics and the leave accrual summary, then lays them
 * out as cards in one scrolling column. Navigation goes out through the callback parameters, and
 * date taps from the today card, the next-shift row and the calendar all reach onEditDate. The
 * only state the screen keeps itself is the month shown in the embedded calendar.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selbevan.turnioperai.BuildConfig
import it.selbevan.turnioperai.data.AccrualCalculator
import it.selbevan.turnioperai.data.MonthMetricsCalculator
import it.selbevan.turnioperai.data.ShiftEngine
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.ShiftType
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun HomeScreen(
    state: AppState,
    onConfigure: () -> Unit,
    onEditDate: (LocalDate) -> Unit,
    onCalendar: () -> Unit,
    onStats: () -> Unit
) {
    // today is read once per composition and reused by every lookup below, so all cards agree on
    // the same day.
    val today = currentDate()
    // Starts at today's month and changes only through the calendar's previous and next callbacks;
    // remember keeps it across recompositions but not across a configuration change, since
    // rememberSaveable is not used.
    var displayedMonth by remember { mutableStateOf(YearMonth.from(today)) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "Versione ${BuildConfig.VERSION_NAME}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // return@Column leaves only the Column's content lambda, so in the unconfigured case none
        // of the ShiftEngine, metrics or accrual calls below run.
        if (!state.isConfigured) {
            BrandIntro(
                "I tuoi turni, in ordine",
                "Il lavoro cambia orario. Qui trovi sempre il filo.",
                false
            )
            SettingsCard("Configura i tuoi turni", "Scegli il ciclo e la data di partenza.") {
                PrimaryButton("Inizia configurazione", onConfigure)
            }
            return@Column
        }
        // A day with no shift from ShiftEngine (null) is shown as REST.
        val todayShift = ShiftEngine.shiftFor(today, state) ?: ShiftType.REST
        // Scans from tomorrow (today plus 1) to today plus 366, never today itself, and takes the
        // first date whose shift is non-null, not REST and not an absence. For example, if
        // tomorrow is REST and the day after is a work shift, the result is today plus 2. The
        // sequence is lazy and stops at the first match, so the worst case is 366 shiftFor calls
        // per composition; null means no such day exists.
        val nextWorkDate = (1L..366L).asSequence().map(today::plusDays).firstOrNull { date ->
            ShiftEngine.shiftFor(date, state)
                .let { it != null && it != ShiftType.REST && !it.isAbsence }
        }
        // Looks the shift up again for the found date; this is null exactly when nextWorkDate is
        // null.
        val nextShift = nextWorkDate?.let { ShiftEngine.shiftFor(it, state) }
        // Metrics are always for today's month, not displayedMonth, so paging the calendar leaves
        // the "Questo mese" card unchanged.
        val monthMetrics = MonthMetricsCalculator.calculate(YearMonth.from(today), state)
        val accrual = AccrualCalculator.summary(state, today)

        BrandIntro("La tua giornata", fullItalianDate(today), false)
        // Passing onClick makes the whole card act as a button that opens the editor for today.
        Surface(
            onClick = { onEditDate(today) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = Round,
            color = todayShift.backgroundColor(),
            border = BorderStroke(1.dp, todayShift.foregroundColor().copy(alpha = .20f))
        ) {
            Row(
                Modifier.padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ShiftIcon(
                    shift = todayShift,
                    modifier = Modifier.size(32.dp)
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("TURNO DI OGGI", color = todayShift.foregroundColor(), style = MaterialTheme.typography.labelLarge)
                    Text(
                        todayShift.label,
                        color = todayShift.foregroundColor(),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // The time line appears only when ShiftEngine gives a label for today.
                    ShiftEngine.timeLabelFor(today, state)?.let {
                        Text(it, color = Ink, style = MaterialTheme.typography.titleMedium)
                    }
                    Text("Tocca per modificare", color = Ink, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = todayShift.foregroundColor())
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = SmallRound,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // The click is disabled when no working day was found, so the row does nothing; the
            // chevron at the end is hidden in the same case.
            Row(
                Modifier
                    .clickable(enabled = nextWorkDate != null) { nextWorkDate?.let(onEditDate) }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                nextShift?.let {
                    Surface(shape = SmallRound, color = it.backgroundColor()) {
                        ShiftIcon(
                            shift = it,
                            modifier = Modifier.padding(8.dp).size(24.dp)
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text("Prossimo turno", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    Text(nextShift?.label ?: "Nessun turno nei prossimi 366 giorni", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    nextWorkDate?.let { date ->
                        val day = if (date == today.plusDays(1)) "Domani" else fullItalianDate(date)
                        val time = ShiftEngine.timeLabelFor(date, state)?.let { " · $it" }.orEmpty()
                        Text("$day$time", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (nextWorkDate != null) Icon(Icons.Filled.ChevronRight, contentDescription = null)
            }
        }
        // The accrual summary is computed for today, matching the card's "as of today" subtitle,
        // and the button opens statistics.
        SettingsCard("Ferie e ROL", "Saldo alla data di oggi") {
            LeaveBalances(accrual)
            TextButton(onStats) { Text("Apri statistiche") }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Il tuo calendario", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            TextButton(onClick = onCalendar) { Text("Apri") }
        }
        // Shows displayedMonth, whose arrows move it one month back or forward; tapping a day
        // reuses the same onEditDate as the cards above.
        MonthCalendar(
            month = displayedMonth,
            state = state,
            onPrevious = { displayedMonth = displayedMonth.minusMonths(1) },
            onNext = { displayedMonth = displayedMonth.plusMonths(1) },
            onEditDate = onEditDate
        )
        SettingsCard("Questo mese") {
            // AdaptivePair passes each slot a modifier (it), and both metric cards chain clickable
            // onto it so that tapping either one opens statistics.
            AdaptivePair(
                first = {
                    MetricCard(
                        label = "Giorni lavorativi",
                        value = monthMetrics.workingDays.toString(),
                        background = NightBg,
                        accent = Night,
                        modifier = it.clickable(onClick = onStats)
                    )
                },
                second = {
                    MetricCard(
                        label = "Sabati lavorati",
                        value = monthMetrics.workedSaturdays.toString(),
                        background = AquaBg,
                        accent = Aqua,
                        modifier = it.clickable(onClick = onStats)
                    )
                }
            )
        }
        // Leaves space below the last card at the end of the scrolling column.
        Spacer(Modifier.height(16.dp))
    }
}
