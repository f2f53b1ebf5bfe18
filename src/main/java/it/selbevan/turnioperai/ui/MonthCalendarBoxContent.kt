/*
 * Draws a month grid of shift cells as the content of a BoxWithConstraints: a header of weekday
 * abbreviations, then rows of seven cells cut from the flat `cells` list, where null entries
 * become blank gaps. For each dated cell it asks ShiftEngine for the shift, the manual-edit flag
 * and the time label, and draws a clickable Surface that passes its date to onEditDate. The grid
 * width is set against scope.maxWidth, so a narrow box keeps a minimum width, scrolls sideways and
 * shows a hint. CellContent fills each cell with the day number, a manual-edit dot and the shift
 * label.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selbevan.turnioperai.data.ShiftEngine
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.ShiftType
import java.time.LocalDate
import kotlin.math.max

/**
 * Implements a composable lambda type that takes the BoxWithConstraintsScope, so MonthCalendar's
 * box content calls an instance with its own scope. The header starts on Monday, so cells must be laid out
 * Monday-first for dates to fall under the right weekday.
 */
internal class MonthCalendarBoxContent(
    private val cells: List<LocalDate?>,
    private val state: AppState,
    private val today: LocalDate,
    private val onEditDate: (LocalDate) -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable override fun invoke(scope: BoxWithConstraintsScope) {
        val fontScale = LocalDensity.current.fontScale
        // Seven columns, each at least 48dp or 30dp scaled by the font, plus the gaps between them
        val minimumCalendarWidth = (7 * max(
            48f,
            fontScale * 30f,
        ) + 12).dp
        // At fontScale 1.0 the minimum is 7*48+12 = 348dp. At 2.0 it becomes 7*60+12 = 432dp.
        // Taking the larger of this and maxWidth lets the grid fill wide boxes and never shrink
        // below the minimum.
        val calendarWidth = maxOf(scope.maxWidth, minimumCalendarWidth)
        Column {
            // The hint appears exactly when the scroll below has room to move.
            if (scope.maxWidth < minimumCalendarWidth) Text(
                "Scorri in orizzontale per vedere tutta la settimana",
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            val scroll = rememberScrollState()
            // horizontalScroll comes before width, so the fixed-width column may be wider than the
            // box and is scrolled instead of squeezed.
            Column(
                modifier = Modifier.horizontalScroll(scroll).width(calendarWidth),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each label uses weight(1f) like the cells, so header columns line up with
                    // the day columns.
                    listOf("Lun", "Mar", "Mer", "Gio", "Ven", "Sab", "Dom").forEach {
                        Text(it, Modifier.weight(1f).padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                }
                // If cells is not a multiple of seven, the last row has fewer weighted entries,
                // and they share the full row width.
                cells.chunked(7).forEach { week ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        week.forEach { date ->
                            if (date == null) Spacer(Modifier.weight(1f)) else {
                                // Dates with no shift are shown as REST, so every dated cell has a
                                // label and colours.
                                val shift = ShiftEngine.shiftFor(date, state) ?: ShiftType.REST
                                val isToday = date == today
                                val isManual = ShiftEngine.isManual(date, state)
                                Surface(
                                    onClick = { onEditDate(date) },
                                    modifier = Modifier.weight(1f).heightIn(min = 60.dp).semantics {
                                        // The spoken text reads date, shift label, then an
                                        // optional time, "oggi" and "modificato manualmente". The
                                        // time part is dropped when timeLabelFor returns null.
                                        contentDescription = buildString {
                                            append(fullItalianDate(date))
                                            append(", ")
                                            append(shift.label)
                                            ShiftEngine.timeLabelFor(date, state)?.let {
                                                append(", ")
                                                append(it)
                                            }
                                            if (isToday) append(", oggi")
                                            if (isManual) append(", modificato manualmente")
                                        }
                                    },
                                    shape = SmallRound,
                                    color = shift.backgroundColor(),
                                    border = BorderStroke(
                                        if (isToday) 2.dp else 1.dp,
                                        shift.foregroundColor().copy(alpha = if (isToday) 1f else 0.20f),
                                    ),
                                ) {
                                    CellContent(date, shift, isManual)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CellContent(date: LocalDate, shift: ShiftType, manual: Boolean) {
    // The cell's minimum height comes from the Surface, and this column only pads and stacks its
    // two text lines.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${date.dayOfMonth}", color = shift.foregroundColor(), fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            // The weighted Spacer pushes the dot to the right edge. The dot swaps the cell's
            // colours so it stands out on the cell background.
            if (manual) { Spacer(Modifier.weight(1f)); Box(Modifier.size(6.dp).background(shift.foregroundColor(), SmallRound), contentAlignment = Alignment.Center) { Text("•", color = shift.backgroundColor(), fontSize = 5.sp) } }
        }
        // A single line with ellipsis keeps long labels from adding height or wrapping in narrow
        // cells.
        Text(shift.label, color = shift.foregroundColor(), fontWeight = FontWeight.SemiBold, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
