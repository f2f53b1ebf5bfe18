/*
 * Holds shift schedule settings: the rotation type, the fixed shift and working days, the
 * rotation's start date and shift, the shift orders for three-shift and custom cycles, and each
 * shift's start and end times as strings.
 */
package it.selbevan.turnioperai.model

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Defaults give a fixed morning shift from Monday to Friday. startDate is taken when the object is
 * built. The night shift ends at 06:00, earlier than its 22:00 start, so it crosses midnight.
 */
data class AppConfig(
    val rotation: RotationType = RotationType.FIXED,
    val fixedShift: ShiftType = ShiftType.MORNING,
    val workingDays: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
    ),
    val startDate: LocalDate = LocalDate.now(),
    val startShift: ShiftType = ShiftType.MORNING,
    val threeShiftSequence: List<ShiftType> = listOf(
        ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT
    ),
    val customCycle: List<ShiftType> = listOf(
        ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT, ShiftType.REST
    ),
    val morningStart: String = "06:00",
    val morningEnd: String = "14:00",
    val afternoonStart: String = "14:00",
    val afternoonEnd: String = "22:00",
    val nightStart: String = "22:00",
    val nightEnd: String = "06:00",
    val dailyStart: String = "08:00",
    val dailyEnd: String = "17:00"
)
