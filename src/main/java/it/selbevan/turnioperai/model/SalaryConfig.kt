/*
 * Holds salary settings as an immutable data class; by default every amount and percentage is zero
 * and weeklyHours is 40.0.
 */
package it.selbevan.turnioperai.model

/**
 * The ...Cents fields are Int, so they hold whole numbers only, while the percent fields and
 * weeklyHours are Double.
 */
data class SalaryConfig(
    val useHourlyPay: Boolean = false,
    val monthlyGrossBaseCents: Int = 0,
    val hourlyGrossCents: Int = 0,
    val weeklyHours: Double = 40.0,
    val superminimumCents: Int = 0,
    val fixedAllowanceCents: Int = 0,
    val shiftAllowanceCents: Int = 0,
    val morningPercent: Double = 0.0,
    val afternoonPercent: Double = 0.0,
    val nightPercent: Double = 0.0,
    val saturdayPercent: Double = 0.0,
    val sundayPercent: Double = 0.0,
    val holidayPercent: Double = 0.0,
    val overtimePercent: Double = 0.0
)
