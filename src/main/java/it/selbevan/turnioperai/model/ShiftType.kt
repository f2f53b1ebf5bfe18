/*
 * Lists working-shift and absence kinds, each with a short code, an Italian label, optional
 * default start and end times and an absence flag; timeLabel formats the configured hours for the
 * working shifts.
 */
package it.selbevan.turnioperai.model

enum class ShiftType(
    val code: String,
    val label: String,
    val defaultStart: String? = null,
    val defaultEnd: String? = null,
    val isAbsence: Boolean = false
) {
    MORNING("M", "Mattino", "06:00", "14:00"),
    AFTERNOON("P", "Pomeriggio", "14:00", "22:00"),
    /**
     * End is earlier than start, so this default range runs past midnight.
     */
    NIGHT("N", "Notte", "22:00", "06:00"),
    DAILY("G", "Giornaliero", "08:00", "17:00"),
    REST("R", "Riposo"),
    HOLIDAY("F", "Ferie", isAbsence = true),
    PERMISSION("PE", "Permesso", isAbsence = true),
    ROL("ROL", "ROL", isAbsence = true),
    SICK("MA", "Malattia", isAbsence = true),
    OTHER("A", "Altra variazione", isAbsence = true);

    /**
     * Reads the times from config, not from defaultStart/defaultEnd, and returns null for REST and
     * every absence kind; MORNING gives "<morningStart> - <morningEnd>".
     */
    fun timeLabel(config: AppConfig): String? = when (this) {
        MORNING -> "${config.morningStart} - ${config.morningEnd}"
        AFTERNOON -> "${config.afternoonStart} - ${config.afternoonEnd}"
        NIGHT -> "${config.nightStart} - ${config.nightEnd}"
        DAILY -> "${config.dailyStart} - ${config.dailyEnd}"
        else -> null
    }
}
