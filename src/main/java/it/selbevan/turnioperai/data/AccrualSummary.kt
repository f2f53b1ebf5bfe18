/*
 * Result of AccrualCalculator.summary, holding accrued months and matured, used and balance
 * minutes for holiday and ROL.
 */
package it.selbevan.turnioperai.data

data class AccrualSummary(
    val maturedMonths: Int,
    val holidayMaturedMinutes: Int,
    val holidayUsedMinutes: Int,
    val holidayBalanceMinutes: Int,
    val rolMaturedMinutes: Int,
    val rolUsedMinutes: Int,
    val rolBalanceMinutes: Int
)
