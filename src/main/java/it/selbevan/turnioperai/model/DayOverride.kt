/*
 * Holds one day's schedule changes, with emptiness derived from every field.
 */
package it.selbevan.turnioperai.model

data class DayOverride(
    val shift: ShiftType? = null,
    val overtimeMinutes: Int = 0,
    val leaveMinutes: Int = 0,
    val customStart: String? = null,
    val customEnd: String? = null,
    val note: String = ""
) {
    /**
     * Both times must be non-blank; a start without an end reads as no custom hours.
     */
    val hasCustomHours: Boolean get() = !customStart.isNullOrBlank() && !customEnd.isNullOrBlank()
    val isEmpty: Boolean get() = shift == null && overtimeMinutes == 0 && leaveMinutes == 0 && !hasCustomHours && note.isBlank()
}
