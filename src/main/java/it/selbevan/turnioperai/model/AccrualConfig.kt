/*
 * Holds leave accrual settings in minutes: monthly accrual rates and starting balances, plus a
 * count start date that defaults to the day of construction.
 */
package it.selbevan.turnioperai.model

import java.time.LocalDate

data class AccrualConfig(
    val contractProfile: ContractProfile = ContractProfile.NOT_SET,
    val holidayMonthlyMinutes: Int = 0,
    val rolMonthlyMinutes: Int = 0,
    val initialHolidayMinutes: Int = 0,
    val initialRolMinutes: Int = 0,
    val countStartDate: LocalDate = LocalDate.now()
)
