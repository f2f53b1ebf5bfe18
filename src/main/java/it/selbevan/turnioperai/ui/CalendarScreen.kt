/*
 * Draws a month grid of shifts with month navigation, per-day colours and monthly totals.
 * CalendarScreen keeps the displayed YearMonth in remembered state. It shows either an empty state
 * that asks for configuration, or passes that month to MonthCalendar and MonthCounts. Both call
 * ShiftEngine.shiftFor for each day against the same AppState, so grid colours, legend and counts
 * agree. A tapped day is only reported through onEditDate, while the arrows replace the month and
 * recompose grid and counts together.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selbevan.turnioperai.data.ShiftEngine
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.ShiftType
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun CalendarScreen(
    state: AppState,
    onConfigure: () -> Unit,
    onEditDate: (LocalDate) -> Unit,
) {
    // The month lives only in remembered composition state, starting at the current month, and is
    // not part of AppState, so it resets to now if this composable leaves composition.
    var month by remember { mutableStateOf(YearMonth.now()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // When unconfigured, only the empty state is shown and no shift lookups run at all.
        if (!state.isConfigured) {
            EmptyState(
                title = "Calendario vuoto",
                text = "Prima configura il tuo ciclo di turni.",
                buttonText = "Configura i miei turni",
                onAction = onConfigure,
            )
        } else {
            PageTitle("I tuoi turni", "Tocca un giorno per modificare turno, assenze o straordinari.")
            // MonthCalendar holds no month state of its own; the arrows report back here and the
            // new YearMonth flows down on recomposition.
            MonthCalendar(
                month = month,
                state = state,
                onPrevious = { month = month.minusMonths(1) },
                onNext = { month = month.plusMonths(1) },
                onEditDate = onEditDate,
            )
            // Receives the same month as the grid, so the totals follow the arrows.
            MonthCounts(month, state)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MonthCalendar(
    month: YearMonth,
    state: AppState,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onEditDate: (LocalDate) -> Unit,
) {
    // Read on each recomposition and compared with every cell to choose the highlighted border.
    val today = currentDate()
    val monthName = month.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN).replaceFirstChar { it.uppercase() }
    // Leading blanks align day 1 to its weekday (Monday first); trailing blanks complete the last week.
    val cells = buildList<LocalDate?> {
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a month starting on Wednesday
        // gets two leading nulls and one starting on Monday gets none.
        repeat(month.atDay(1).dayOfWeek.value - 1) { add(null) }
        for (day in 1..month.lengthOfMonth()) add(month.atDay(day))
        // Example: two leading blanks plus 31 days gives 33 cells, padded to 35, which chunked(7)
        // turns into five full weeks.
        while (size % 7 != 0) add(null)
    }
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), shape = Round, color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onPrevious) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Mese precedente") }
                Text("$monthName ${month.year}", Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                IconButton(onNext) { Icon(Icons.AutoMirrored.Rounded.ArrowForward, "Mese successivo") }
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) { MonthCalendarBoxContent(cells, state, today, onEditDate)(this) }
            // Set of shift types that occur on at least one day of the month, with days without a
            // shift dropped, used to hide legend entries for absent types.
            val visibleShiftTypes = (1..month.lengthOfMonth()).mapNotNull { ShiftEngine.shiftFor(month.atDay(it), state) }.toSet()
            Spacer(Modifier.height(12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these four types are considered for the legend, always in this order,
                // whatever order they occur in the month.
                listOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT, ShiftType.REST).forEach { type ->
                    if (type in visibleShiftTypes) LegendDot(type)
                }
            }
            // Explains the two markers drawn on cells: the thicker border for today and the dot
            // for edited days.
            Text("Bordo marcato: oggi · • giorno modificato", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun MonthCounts(month: YearMonth, state: AppState) {
    // Calls shiftFor once per day; days returning null are dropped, so they add to no count.
    val shifts = (1..month.lengthOfMonth()).mapNotNull { ShiftEngine.shiftFor(month.atDay(it), state) }
    SettingsCard(title = "Turni e riposi del mese") {
        // chunked(2) yields the pairs (MORNING, AFTERNOON) and (NIGHT, REST), each rendered as one
        // AdaptivePair, so row[0] and row[1] always exist.
        listOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT, ShiftType.REST).chunked(2).forEach { row ->
            AdaptivePair(
                first = {
                    val type = row[0]
                    val label = when (type) {
                        // The else branch labels REST, the only other type in the list; this
                        // mapping is repeated for the second slot and both must be kept in step.
                        ShiftType.MORNING -> "Mattine"
                        ShiftType.AFTERNOON -> "Pomeriggi"
                        ShiftType.NIGHT -> "Notti"
                        else -> "Riposi"
                    }
                    ShiftStat(label, shifts.count { it == type }, type.colorRgb().let(::Color), Modifier.weight(1f))
                },
                second = {
                    val type = row[1]
                    val label = when (type) {
                        ShiftType.MORNING -> "Mattine"
                        ShiftType.AFTERNOON -> "Pomeriggi"
                        ShiftType.NIGHT -> "Notti"
                        else -> "Riposi"
                    }
                    ShiftStat(label, shifts.count { it == type }, type.colorRgb().let(::Color), Modifier.weight(1f))
                },
            )
            // Added after every pair, including the last, so the card ends with a 10dp gap.
            Spacer(Modifier.height(10.dp))
        }
    }
}
