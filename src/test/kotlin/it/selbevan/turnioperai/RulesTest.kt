/*
 * Pure JVM tests of the scheduling and counting rules in ShiftEngine, AccrualCalculator and
 * MonthMetricsCalculator, using fixed dates. Each test builds an AppConfig or AppState with only
 * the fields it needs, maps a list of dates through the function under test, and compares the
 * results against one expected list. Dates are counted from 2024-01-01, a Monday, so offsets and
 * weekdays in the expectations can be checked by hand.
 */
package it.selbevan.turnioperai

import it.selbevan.turnioperai.data.*
import it.selbevan.turnioperai.model.*
import it.selbevan.turnioperai.model.RotationType.*
import it.selbevan.turnioperai.model.ShiftType.*
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.*
import org.junit.Test

class RulesTest {
    private fun d(s: String) = LocalDate.parse(s) // 2024-01-01 is a Monday
    private val start = d("2024-01-01")
    /**
     * Gives the shift the rotation generates for the day, without any AppState overrides.
     */
    private fun g(s: String, c: AppConfig) = ShiftEngine.generatedShift(d(s), c)

    @Test
    fun weeklyRotationStepsPerMondayWeekFromStartShift() {
        // Start on a Wednesday: its whole Monday-based week, also before the start, has the start shift.
        val c = AppConfig(rotation = TWO_SHIFTS, startDate = d("2024-01-03"), startShift = AFTERNOON)
        // Worked trace: the week of 01-01 holds the start shift AFTERNOON, 01-08 is the next week
        // so MORNING, Friday 01-19 is two weeks on so AFTERNOON again, and Friday 2023-12-29 is
        // the week before so MORNING. Saturday 01-13 is REST under the default working days.
        assertEquals(listOf(AFTERNOON, MORNING, AFTERNOON, MORNING, REST),
            listOf("2024-01-01", "2024-01-08", "2024-01-19", "2023-12-29", "2024-01-13").map { g(it, c) })
        assertEquals(MORNING, g("2024-01-03", c.copy(startShift = NIGHT))) // not in sequence: first entry
    }

    @Test
    fun threeShiftsUseValidCustomOrderElseDefault() {
        val c = AppConfig(rotation = THREE_SHIFTS, startDate = start, startShift = MORNING,
            threeShiftSequence = listOf(NIGHT, MORNING, AFTERNOON))
        // Starting from MORNING in the order NIGHT, MORNING, AFTERNOON, the next weeks step to
        // AFTERNOON and then wrap round to NIGHT.
        assertEquals(listOf(MORNING, AFTERNOON, NIGHT),
            listOf("2024-01-02", "2024-01-09", "2024-01-16").map { g(it, c) })
        val bad = c.copy(threeShiftSequence = listOf(MORNING, MORNING, NIGHT))
        // A sequence with a repeated shift is rejected. The default order then takes MORNING to
        // AFTERNOON one week later.
        assertEquals(AFTERNOON, g("2024-01-09", bad))
    }

    @Test
    fun cyclesStepDailyFromStartDateIncludingBefore() {
        val c8 = AppConfig(rotation = CONTINUOUS_8, startDate = start)
        // The cycles step by day offset from the start date: 01-11 is offset 10, 01-06 is offset
        // 5, and 2023-12-31 is offset −1, which still gets a position in the cycle.
        assertEquals(listOf(AFTERNOON, NIGHT, REST),
            listOf("2024-01-11", "2024-01-06", "2023-12-31").map { g(it, c8) })
        val c12 = c8.copy(rotation = CONTINUOUS_12)
        assertEquals(listOf(DAILY, NIGHT, REST),
            listOf("2024-01-01", "2024-01-03", "2023-12-30").map { g(it, c12) })
        val custom = c8.copy(rotation = CUSTOM, customCycle = listOf(MORNING, REST, NIGHT))
        // With a cycle of three, offset 5 gives 5 mod 3 = 2, which is NIGHT. Offset −2 wraps to 1,
        // which is REST, so days before the start count backwards into the cycle.
        assertEquals(listOf(NIGHT, REST), listOf("2024-01-06", "2023-12-30").map { g(it, custom) })
        // An empty custom cycle gives REST.
        assertEquals(REST, g("2024-01-02", custom.copy(customCycle = emptyList())))
    }

    @Test
    fun overridesWinOverGeneratedShiftAndHours() {
        // FIXED AFTERNOON with a 15:00 start. Each override sets one thing: the shift, overtime
        // only, both custom times, or only a custom start.
        val config = AppConfig(rotation = FIXED, fixedShift = AFTERNOON, startDate = start, afternoonStart = "15:00")
        val state = AppState(isConfigured = true, config = config, overrides = mapOf(
            d("2024-01-01") to DayOverride(shift = HOLIDAY),
            d("2024-01-02") to DayOverride(overtimeMinutes = 60),
            d("2024-01-03") to DayOverride(customStart = "07:30", customEnd = "15:30"),
            d("2024-01-04") to DayOverride(customStart = "07:30")
        ))
        fun label(day: String, st: AppState = state) = ShiftEngine.timeLabelFor(d(day), st)
        assertEquals(listOf(HOLIDAY, AFTERNOON), listOf("2024-01-01", "2024-01-02").map { ShiftEngine.shiftFor(d(it), state) })
        // An overtime-only override leaves the generated AFTERNOON in place but still marks the
        // day as manual. A day with no override is not manual.
        assertTrue(ShiftEngine.isManual(d("2024-01-02"), state))
        assertFalse(ShiftEngine.isManual(d("2024-01-05"), state))
        // Custom hours are used only when both ends are set. A start alone falls back to the
        // generated 15:00 - 22:00. A HOLIDAY day and a Saturday rest day have no label.
        assertEquals(listOf("07:30 - 15:30", "15:00 - 22:00", null, null), // Saturday: rest
            listOf("2024-01-03", "2024-01-04", "2024-01-01", "2024-01-06").map { label(it) })
        val unconfigured = state.copy(isConfigured = false)
        assertNull(ShiftEngine.shiftFor(d("2024-01-02"), unconfigured))
        // Unconfigured state generates no shift, but a day with full custom hours still gets its
        // label.
        assertEquals("07:30 - 15:30", label("2024-01-03", unconfigured))
    }

    @Test
    fun monthsMatureOnDayOfMonthAnniversary() = assertEquals(listOf(1, 2, 0),
        listOf("2024-03-14", "2024-03-15", "2023-12-20").map { AccrualCalculator.maturedMonths(d("2024-01-15"), d(it)) })

    @Test
    fun leaveIsValuedAtGeneratedShiftLength() {
        val c = AppConfig(rotation = FIXED, fixedShift = NIGHT, startDate = start)
        val state = AppState(isConfigured = true, config = c)
        fun leave(st: AppState, day: String = "2024-01-01") = AccrualCalculator.suggestedLeaveMinutes(d(day), st)
        // The plain night shift is valued at 480 minutes, a night end of "22:00" gives 1440, and
        // an unparsable end "6" gives 0.
        assertEquals(listOf(480, 1440, 0), listOf(c, c.copy(nightEnd = "22:00"), c.copy(nightEnd = "6")).map { leave(state.copy(config = it)) })
        assertEquals(0, leave(state, "2024-01-06")) // rest day
        assertEquals(0, leave(state.copy(isConfigured = false)))
    }

    @Test
    fun balancesAddMaturedAndSubtractLeaveInsideCountWindow() {
        fun o(day: String, s: ShiftType, m: Int = 0) = d(day) to DayOverride(s, leaveMinutes = m)
        val state = AppState(isConfigured = true, config = AppConfig(startDate = start),
            accrual = AccrualConfig(holidayMonthlyMinutes = 800, rolMonthlyMinutes = 160, initialHolidayMinutes = 1000,
                initialRolMinutes = 100, countStartDate = d("2024-01-15")),
            overrides = mapOf(
                o("2024-01-10", HOLIDAY, 300), // before count start
                o("2024-01-15", HOLIDAY, 60),
                o("2024-02-05", HOLIDAY), // generated 06:00-14:00
                o("2024-02-06", HOLIDAY, 240),
                o("2024-02-07", ROL, 120),
                o("2024-02-08", SICK, 480),
                o("2024-02-10", HOLIDAY), // Saturday: rest, 0
                o("2024-03-20", ROL, 30),
                o("2024-03-25", ROL, 60) // after onDate
            ))
        val s = AccrualCalculator.summary(state, d("2024-03-20"))
        assertEquals(2, s.maturedMonths)
        assertEquals(listOf(1600, 780, 1820), listOf(s.holidayMaturedMinutes, s.holidayUsedMinutes, s.holidayBalanceMinutes))
        assertEquals(listOf(320, 150, 270), listOf(s.rolMaturedMinutes, s.rolUsedMinutes, s.rolBalanceMinutes))
    }

    @Test
    fun monthCountsWorkedSaturdaysAndRestWithAbsencesInNeither() {
        val workingDays = DayOfWeek.values().toSet() - DayOfWeek.SUNDAY
        val state = AppState(isConfigured = true, config = AppConfig(workingDays = workingDays, startDate = start),
            overrides = mapOf(
                d("2024-02-10") to DayOverride(shift = HOLIDAY), // Saturday
                d("2024-02-11") to DayOverride(shift = MORNING), // Sunday
                d("2024-02-12") to DayOverride(shift = REST),
                d("2024-02-13") to DayOverride(overtimeMinutes = 90),
                d("2024-02-14") to DayOverride(shift = SICK)
            ))
        // February 2024 has 25 days from Monday to Saturday. Worked days: 25 − 2 absences − 1 rest
        // override + 1 Sunday morning = 23. Worked Saturdays: 4 − 1 on holiday = 3. Rest days: 4
        // Sundays − 1 worked + 1 rest override = 4.
        assertEquals(MonthMetrics(23, 3, 4), MonthMetricsCalculator.calculate(YearMonth.of(2024, 2), state))
        assertEquals(MonthMetrics(0, 0, 0), MonthMetricsCalculator.calculate(YearMonth.of(2024, 2), state.copy(isConfigured = false)))
    }
}
