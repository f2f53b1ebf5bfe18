/*
 * Computes holiday and ROL leave balances in minutes. Each whole month since the count start date
 * accrues a fixed monthly amount. HOLIDAY or ROL overrides up to the given date then subtract
 * their leave minutes. Those minutes come from the override itself or, failing that, from the
 * length of the shift the rotation would have generated that day, parsed from its time label.
 */
package it.selbevan.turnioperai.data

import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.DayOverride
import it.selbevan.turnioperai.model.ShiftType
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object AccrualCalculator {
    fun summary(state: AppState, onDate: LocalDate = LocalDate.now()): AccrualSummary {
        val settings = state.accrual
        val months = maturedMonths(settings.countStartDate, onDate)
        val holidayMatured = months * settings.holidayMonthlyMinutes
        val rolMatured = months * settings.rolMonthlyMinutes

        var holidayUsed = 0
        var rolUsed = 0
        state.overrides.forEach { (date, override) ->
            if (date < settings.countStartDate || date > onDate) return@forEach
            val minutes = leaveMinutes(date, override, state)
            when (override.shift) {
                ShiftType.HOLIDAY -> holidayUsed += minutes
                ShiftType.ROL -> rolUsed += minutes
                else -> Unit
            }
        }

        return AccrualSummary(
            maturedMonths = months,
            holidayMaturedMinutes = holidayMatured,
            holidayUsedMinutes = holidayUsed,
            holidayBalanceMinutes = settings.initialHolidayMinutes + holidayMatured - holidayUsed,
            rolMaturedMinutes = rolMatured,
            rolUsedMinutes = rolUsed,
            rolBalanceMinutes = settings.initialRolMinutes + rolMatured - rolUsed
        )
    }

    /**
     * Reads the rotation's generated shift rather than any override, so a leave day is valued at
     * the hours that day would have been worked; the result is zero until the state is configured.
     */
    fun suggestedLeaveMinutes(date: LocalDate, state: AppState): Int =
        if (!state.isConfigured) {
            0
        } else {
            shiftDurationMinutes(ShiftEngine.generatedShift(date, state.config), state)
        }

    fun maturedMonths(startDate: LocalDate, onDate: LocalDate): Int {
        if (onDate < startDate) return 0
        val monthDiff = ChronoUnit.MONTHS.between(YearMonth.from(startDate), YearMonth.from(onDate)).toInt()
        // A month only counts once its day-of-month anniversary has been reached
        val monthAnchor = startDate.plusMonths(monthDiff.toLong())
        // Example: start Jan 15 and onDate Mar 10 give monthDiff 2 and anchor Mar 15, which is
        // still ahead, so 1 month.
        return (if (monthAnchor <= onDate) monthDiff else monthDiff - 1).coerceAtLeast(0)
    }

    private fun leaveMinutes(date: LocalDate, override: DayOverride, state: AppState): Int =
        override.leaveMinutes.takeIf { it > 0 } ?: suggestedLeaveMinutes(date, state)

    /**
     * Expects a label of two LocalTime-parsable times joined by " - ", and any other shape yields
     * 0. Example: "22:00 - 06:00" gives -960, plus 1440, so 480; equal times count as 24 hours.
     */
    private fun shiftDurationMinutes(type: ShiftType, state: AppState): Int {
        val label = type.timeLabel(state.config) ?: return 0
        val parts = label.split(" - ")
        if (parts.size != 2) return 0
        val start = runCatching { LocalTime.parse(parts[0]) }.getOrNull() ?: return 0
        val end = runCatching { LocalTime.parse(parts[1]) }.getOrNull() ?: return 0
        val diff = ChronoUnit.MINUTES.between(start, end).toInt()
        // Shifts ending at or before their start time run past midnight
        return if (diff <= 0) diff + 24 * 60 else diff
    }
}
