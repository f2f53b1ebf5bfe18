/*
 * Resolves the shift for a date: an override in the state wins, otherwise the configured rotation
 * is evaluated from the date and config alone, so any past or future day is computed
 * independently. Weekly rotations step once per Monday-based week on working weekdays, and cyclic
 * ones step once per day from the start date.
 */
package it.selbevan.turnioperai.data

import it.selbevan.turnioperai.model.AppConfig
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.RotationType
import it.selbevan.turnioperai.model.ShiftType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object ShiftEngine {
    fun generatedShift(date: LocalDate, config: AppConfig): ShiftType =
        when (config.rotation) {
            RotationType.FIXED -> fixed(date, config)
            RotationType.TWO_SHIFTS -> rotatingWorkWeek(
                date = date,
                config = config,
                sequence = listOf(ShiftType.MORNING, ShiftType.AFTERNOON)
            )
            RotationType.THREE_SHIFTS -> {
                // A configured order is used only if it holds morning, afternoon and night exactly
                // once each; anything else falls back to the default order.
                val selected = config.threeShiftSequence.takeIf {
                    it.size == 3 && it.toSet() == setOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT)
                }
                rotatingWorkWeek(
                    date = date,
                    config = config,
                    sequence = selected ?: listOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT)
                )
            }
            RotationType.CONTINUOUS_8 -> cyclic(
                date = date,
                anchor = config.startDate,
                sequence = listOf(
                    ShiftType.MORNING, ShiftType.MORNING,
                    ShiftType.AFTERNOON, ShiftType.AFTERNOON,
                    ShiftType.NIGHT, ShiftType.NIGHT,
                    ShiftType.REST, ShiftType.REST
                )
            )
            RotationType.CONTINUOUS_12 -> cyclic(
                date = date,
                anchor = config.startDate,
                sequence = listOf(
                    ShiftType.DAILY, ShiftType.DAILY,
                    ShiftType.NIGHT, ShiftType.NIGHT,
                    ShiftType.REST, ShiftType.REST
                )
            )
            // An empty custom cycle becomes a single REST, so the modulo in cyclic never divides
            // by zero.
            RotationType.CUSTOM -> cyclic(date, config.startDate, config.customCycle.ifEmpty { listOf(ShiftType.REST) })
        }

    fun shiftFor(date: LocalDate, state: AppState): ShiftType? {
        if (!state.isConfigured) return null
        return state.overrides[date]?.shift ?: generatedShift(date, state.config)
    }

    /**
     * True for any stored override, whatever shift it sets.
     */
    fun isManual(date: LocalDate, state: AppState): Boolean = state.overrides.containsKey(date)

    fun timeLabelFor(date: LocalDate, state: AppState): String? {
        val override = state.overrides[date]
        // Custom override hours are returned even when the state is not configured, since this
        // check comes before shiftFor.
        if (override?.hasCustomHours == true) return "${override.customStart} - ${override.customEnd}"
        return shiftFor(date, state)?.timeLabel(state.config)
    }

    private fun fixed(date: LocalDate, config: AppConfig): ShiftType =
        if (config.workingDays.contains(date.dayOfWeek)) config.fixedShift else ShiftType.REST

    private fun rotatingWorkWeek(
        date: LocalDate,
        config: AppConfig,
        sequence: List<ShiftType>
    ): ShiftType {
        if (!config.workingDays.contains(date.dayOfWeek)) return ShiftType.REST

        val startMonday = config.startDate.with(DayOfWeek.MONDAY)
        val currentMonday = date.with(DayOfWeek.MONDAY)
        // Counting between the two weeks' Mondays makes the index change only at week boundaries,
        // whatever weekday the start date falls on.
        val weeks = ChronoUnit.WEEKS.between(startMonday, currentMonday).toInt()
        // A start shift missing from the sequence is treated as its first entry.
        val offset = sequence.indexOf(config.startShift).takeIf { it >= 0 } ?: 0
        // mod keeps the index non-negative for dates before the start. Example: two shifts with
        // start shift AFTERNOON (offset 1): two weeks later (2+1) mod 2 = 1 gives AFTERNOON; one
        // week earlier (-1+1) mod 2 = 0 gives MORNING.
        return sequence[(weeks + offset).mod(sequence.size)]
    }

    private fun cyclic(date: LocalDate, anchor: LocalDate, sequence: List<ShiftType>): ShiftType {
        val days = ChronoUnit.DAYS.between(anchor, date).toInt()
        // Example with the eight-day continuous cycle: ten days after the anchor gives index 2,
        // AFTERNOON; one day before gives -1 mod 8 = 7, REST.
        return sequence[days.mod(sequence.size)]
    }
}
