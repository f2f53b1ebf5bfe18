/*
 * Small pieces shared by the screens: titles, cards, buttons, metric cells, the shift icon and the
 * date and hour formats. Each takes exactly what its callers pass and keeps no state.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selbevan.turnioperai.data.AccrualSummary
import it.selbevan.turnioperai.data.MonthMetrics
import it.selbevan.turnioperai.model.ShiftType
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Reads the system clock in the default time zone on each call, so two calls made around midnight
 * can return different days.
 */
fun currentDate(): LocalDate = LocalDate.now()

/**
 * Gives the full weekday name, the day without a leading zero, the full month name and a
 * four-digit year, all in Italian. DateTimeFormatter is immutable, so this one shared instance can
 * serve every call.
 */
private val italianDate = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ITALIAN)

/** For example "Giovedì 24 dicembre 2026". */
fun fullItalianDate(date: LocalDate): String = date.format(italianDate).replaceFirstChar { it.uppercase() }

/** Minutes as decimal hours with an Italian comma: 90 gives "1,50 h", -30 gives "-0,50 h". */
fun formatDecimalHours(minutes: Int): String = String.format(Locale.ITALIAN, "%.2f h", minutes / 60.0)

/**
 * A full-width heading with a bold title over a muted subtitle. Unlike SettingsCard, the subtitle
 * here is required and always drawn.
 */
@Composable
fun PageTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The large flag only switches the title between headlineLarge and headlineSmall. The title is
 * always drawn in the primary colour, and the subtitle always stays bodyLarge.
 */
@Composable
fun BrandIntro(title: String, subtitle: String, large: Boolean) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            style = if (large) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * An empty state is a SettingsCard whose subtitle is the text and whose content is one full-width
 * button, so it gets the card's padding, border and spacing.
 */
@Composable
fun EmptyState(title: String, text: String, buttonText: String, onAction: () -> Unit) {
    SettingsCard(title, text) { PrimaryButton(buttonText, onAction) }
}

/**
 * The 4 dp vertical outer padding puts 8 dp between stacked cards. A null subtitle leaves out the
 * line entirely rather than drawing an empty Text. The content runs inside the Column, so its
 * children also get the 8 dp spacing.
 */
@Composable
fun SettingsCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = Round,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            content()
        }
    }
}

/**
 * Always fills the width of its parent, so callers control width only through the container.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = SmallRound) { Text(text) }
}

/**
 * Two slots side by side, each given half the row; the modifier handed to a slot fills its half.
 */
@Composable
fun AdaptivePair(first: @Composable RowScope.(Modifier) -> Unit, second: @Composable RowScope.(Modifier) -> Unit) {
    // The 10 dp gap is taken out before the weights share the rest, so each slot gets half of the
    // row width minus 5 dp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Weight is only available in RowScope, so the modifiers are built here and handed down. A
        // slot that does not apply its modifier shrinks to the width of its content.
        first(Modifier.weight(1f))
        second(Modifier.weight(1f))
    }
}

/**
 * The background is applied with SmallRound before the padding, so the 14 dp inset lies inside the
 * coloured shape. The caller's modifier comes first, so a weight passed in applies to the outer
 * box.
 */
@Composable
fun MetricCard(label: String, value: String, background: Color, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier.background(background, SmallRound).padding(14.dp)) {
        Text(label, color = Ink, style = MaterialTheme.typography.labelLarge)
        Text(value, color = accent, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}

/**
 * These cells extend RowScope so they can weight themselves 1f. Two of them in one Row split it
 * evenly, as statsCountTheShownMonth checks through their bounds.
 */
@Composable
fun RowScope.WorkingDaysCell(metrics: MonthMetrics) =
    MetricCard("Giorni lavorativi", metrics.workingDays.toString(), NightBg, Night, Modifier.weight(1f))

/**
 * The minutes keep their sign through formatDecimalHours. For example, 45 shows as "0,75 h" and
 * -45 shows as "-0,75 h".
 */
@Composable
fun RowScope.OvertimeCell(minutes: Int) =
    MetricCard("Straordinari", formatDecimalHours(minutes), AfternoonBg, Afternoon, Modifier.weight(1f))

/** Counts the worked shifts: every shift that is neither rest nor an absence. */
@Composable
fun RowScope.ShiftsCell(counts: List<ShiftType>) =
    MetricCard("Turni lavorati", counts.count { it != ShiftType.REST && !it.isAbsence }.toString(), MorningBg, Morning, Modifier.weight(1f))

/**
 * Puts two counts in one cell, worked Saturdays first: 3 and 8 give "3 / 8".
 */
@Composable
fun RowScope.MetricsCell(metrics: MonthMetrics) =
    MetricCard("Sabati / riposi", "${metrics.workedSaturdays} / ${metrics.restDays}", AquaBg, Aqua, Modifier.weight(1f))

/**
 * The row is filled with the given colour at 25% alpha, behind a 12 dp dot in the full colour. The
 * label takes all the spare width, which pushes the count to the right edge.
 */
@Composable
fun ShiftStat(label: String, count: Int, color: Color, modifier: Modifier = Modifier) {
    Row(modifier.background(color.copy(alpha = .25f), SmallRound).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Text(label, Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
        Text(count.toString(), fontWeight = FontWeight.Bold)
    }
}

/**
 * Color(Int) reads colorRgb as a packed ARGB value, so the alpha bits in it decide whether the dot
 * is visible.
 */
@Composable
fun LegendDot(type: ShiftType) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(Color(type.colorRgb()), CircleShape))
        Text(type.label, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/** The shift's code on its colours, so kinds stay apart without images. */
@Composable
fun ShiftIcon(shift: ShiftType, modifier: Modifier = Modifier) {
    // The colours are swapped: the circle uses the shift's foreground colour and the code text
    // uses its background colour. The caller's modifier should set a size, since without one the
    // Box only wraps the text.
    Box(modifier.background(shift.foregroundColor(), CircleShape), contentAlignment = Alignment.Center) {
        Text(shift.code, color = shift.backgroundColor(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A negative balance keeps its sign, so -120 minutes shows as "-2,00 h".
 */
@Composable
fun LeaveBalances(accrual: AccrualSummary) {
    AdaptivePair(
        first = { MetricCard("Ferie residue", formatDecimalHours(accrual.holidayBalanceMinutes), PurpleBg, Purple, it) },
        second = { MetricCard("ROL residui", formatDecimalHours(accrual.rolBalanceMinutes), NightBg, Night, it) }
    )
}
