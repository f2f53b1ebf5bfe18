/*
 * Shows monthly statistics for a configured shift cycle, for a month the user steps through with
 * arrow buttons. For each day of that month the shift is resolved, and the shifts are counted by
 * type. Overtime from per-day overrides is summed, and month metrics and leave accruals are
 * computed. The results are laid out in cards. The only local state is the remembered month:
 * changing it recomposes the screen and recomputes every figure from the passed-in AppState. An
 * unconfigured state shows only an empty-state prompt.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selbevan.turnioperai.data.AccrualCalculator
import it.selbevan.turnioperai.data.MonthMetricsCalculator
import it.selbevan.turnioperai.data.ShiftEngine
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.ShiftType
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun StatsScreen(state: AppState, onConfigure: () -> Unit) {
    // The month starts at the current month. It survives recompositions but resets when this
    // composable leaves composition, because plain remember is used rather than a saveable
    // variant.
    var month by remember { mutableStateOf(YearMonth.now()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageTitle("Statistiche", "Turni, ore e saldi sempre a portata di mano.")
        if (!state.isConfigured) {
            EmptyState(
                "Nessun dato da calcolare",
                "Configura prima il ciclo dei turni.",
                "Configura i miei turni",
                onConfigure
            )
            Spacer(Modifier.height(24.dp))
            // This returns from the Column's content lambda only, so the navigator and all cards
            // are skipped, while the screen still shows the title and the prompt.
            return@Column
        }

        StatsMonthNavigator(
            month = month,
            onPrevious = { month = month.minusMonths(1) },
            onNext = { month = month.plusMonths(1) }
        )
        // This builds one date per calendar day, so a 29-day February yields 29 dates.
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
        // mapNotNull drops days for which shiftFor yields null, so counts can be shorter than
        // days. The per-type counts below only consider days that resolved to a shift.
        val counts = days.mapNotNull { ShiftEngine.shiftFor(it, state) }
        // A day with no override contributes 0, so a month without overrides gives 0 overtime
        // minutes.
        val extraMinutes = days.sumOf { state.overrides[it]?.overtimeMinutes ?: 0 }
        val metrics = MonthMetricsCalculator.calculate(month, state)
        // Unlike metrics, the accrual summary takes only the state and not the selected month. Its
        // figures therefore stay the same while navigating between months.
        val accrual = AccrualCalculator.summary(state)
        SettingsCard("Riepilogo") {
            Text(
                "${metrics.workingDays} giorni lavorativi nel mese",
                Modifier.padding(bottom = 10.dp),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            AdaptivePair(
                first = { WorkingDaysCell(metrics) },
                second = { OvertimeCell(extraMinutes) }
            )
            Spacer(Modifier.height(10.dp))
            AdaptivePair(
                first = { ShiftsCell(counts) },
                second = { MetricsCell(metrics) }
            )
        }
        SettingsCard("Turni del mese") {
            // The order here is fixed, and a row is drawn for every listed type, even one whose
            // count is zero.
            listOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT, ShiftType.DAILY, ShiftType.REST).forEach { type ->
                ShiftCountRow(type, counts.count { it == type })
            }
        }
        SettingsCard(
            "Ferie e ROL",
            "Saldo stimato alla data di oggi."
        ) {
            LeaveBalances(accrual)
            Spacer(Modifier.height(12.dp))
            Text("Maturati in ${accrual.maturedMonths} mesi", fontWeight = FontWeight.SemiBold)
            Text(
                "Ferie ${formatDecimalHours(accrual.holidayMaturedMinutes)} · " +
                    "ROL ${formatDecimalHours(accrual.rolMaturedMinutes)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            Text("Utilizzati", fontWeight = FontWeight.SemiBold)
            Text(
                "Ferie ${formatDecimalHours(accrual.holidayUsedMinutes)} · " +
                    "ROL ${formatDecimalHours(accrual.rolUsedMinutes)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        val special = listOf(ShiftType.HOLIDAY, ShiftType.PERMISSION, ShiftType.ROL, ShiftType.SICK, ShiftType.OTHER)
        // The card appears only if at least one of these types occurs in the month. Once shown, it
        // lists all five types, including those with zero.
        if (special.any { type -> counts.any { it == type } }) {
            SettingsCard("Assenze e variazioni") {
                special.forEach { type -> ShiftCountRow(type, counts.count { it == type }) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun StatsMonthNavigator(month: YearMonth, onPrevious: () -> Unit, onNext: () -> Unit) {
    // getDisplayName returns a lowercase Italian name such as "marzo". The first character is
    // uppercased before the year is appended, giving "Marzo" followed by the year.
    val title = month.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN)
        .replaceFirstChar { it.uppercase() } + " ${month.year}"
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrevious) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Mese precedente") }
        Text(title, Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 21.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        IconButton(onClick = onNext) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Mese successivo") }
    }
}

@Composable
private fun ShiftCountRow(type: ShiftType, count: Int) {
    // The first vertical padding sits outside the background, spacing consecutive rows apart. The
    // second padding sits inside the colored rounded shape.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(type.backgroundColor(), SmallRound)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ShiftIcon(type, Modifier.width(26.dp))
        Spacer(Modifier.width(12.dp))
        // REST rows use a month-specific caption instead of the type's own label. Every other type
        // shows type.label.
        Text(if (type == ShiftType.REST) "Riposi del mese" else type.label, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        Text(count.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = type.foregroundColor())
    }
}
