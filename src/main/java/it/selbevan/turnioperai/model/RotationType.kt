/*
 * Enumerates shift rotation patterns, each with an Italian title and a subtitle describing its
 * cycle.
 */
package it.selbevan.turnioperai.model

enum class RotationType(val title: String, val subtitle: String) {
    FIXED("Turno fisso", "Lo stesso turno nei giorni lavorativi scelti"),
    TWO_SHIFTS("Due turni settimanali", "Alterna Mattino e Pomeriggio ogni settimana"),
    THREE_SHIFTS("Tre turni settimanali", "Alterna Mattino, Pomeriggio e Notte ogni settimana"),
    /**
     * Per its subtitle, an eight-day cycle: two mornings, two afternoons, two nights, two rest
     * days.
     */
    CONTINUOUS_8("Ciclo continuo 8 ore", "2 Mattini, 2 Pomeriggi, 2 Notti e 2 Riposi"),
    /**
     * Per its subtitle, a six-day cycle with user-set hours.
     */
    CONTINUOUS_12("Ciclo Giorno / Notte", "2 Giorni, 2 Notti e 2 Riposi; imposta gli orari"),
    CUSTOM("Ciclo personalizzato", "Crea una sequenza giornaliera e ripetila")
}
