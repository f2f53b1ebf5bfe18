/*
 * Counts, for one calendar month, the days whose resolved shift is worked, the Saturdays among
 * them, and the rest days. Each day is resolved with the override first, else the rotation. An
 * unconfigured state gives all zeros.
 */
package it.selbevan.turnioperai.data

import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.ShiftType
import java.time.DayOfWeek
import java.time.YearMonth

object MonthMetricsCalculator {
    fun calculate(month: YearMonth, state: AppState): MonthMetrics {
        if (!state.isConfigured) return MonthMetrics(0, 0, 0)

        val days = (1..month.lengthOfMonth()).map(month::atDay)
        val shiftsByDate = days.map { date -> date to ShiftEngine.shiftFor(date, state) }
        // Absence shifts count as neither worked days nor rest days.
        val workingDays = shiftsByDate.count { (_, shift) -> shift != null && shift != ShiftType.REST && !shift.isAbsence }
        val workedSaturdays = shiftsByDate.count { (date, shift) ->
            date.dayOfWeek == DayOfWeek.SATURDAY && shift != null && shift != ShiftType.REST && !shift.isAbsence
        }
        val restDays = shiftsByDate.count { (_, shift) -> shift == ShiftType.REST }

        return MonthMetrics(workingDays, workedSaturdays, restDays)
    }
}
