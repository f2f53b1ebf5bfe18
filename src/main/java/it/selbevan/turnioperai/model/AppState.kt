/*
 * Groups all app settings and per-date overrides into one data class.
 */
package it.selbevan.turnioperai.model

import java.time.LocalDate

/**
 * Map keys are LocalDate, so each day holds at most one override.
 */
data class AppState(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val isConfigured: Boolean = false,
    val config: AppConfig = AppConfig(),
    val overrides: Map<LocalDate, DayOverride> = emptyMap(),
    val accrual: AccrualConfig = AccrualConfig(),
    val salary: SalaryConfig = SalaryConfig(),
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val fontScalePercent: Int = 100
)
