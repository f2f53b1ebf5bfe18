/*
 * Per-month day counts produced by MonthMetricsCalculator.calculate.
 */
package it.selbevan.turnioperai.data

data class MonthMetrics(
    val workingDays: Int,
    val workedSaturdays: Int,
    val restDays: Int
)
