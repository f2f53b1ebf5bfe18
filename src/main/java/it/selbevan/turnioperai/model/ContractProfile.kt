/*
 * Enumerates contract profiles, each pairing Italian display text with monthly amounts in minutes
 * for holiday and ROL. NOT_SET and CUSTOM carry zero for both, while TEXTILE_PMI has zero ROL
 * only.
 */
package it.selbevan.turnioperai.model

/**
 * Both monthly fields are minutes: 800 is 13 h 20 min per month, or 9,600 minutes (160 h) across
 * twelve months.
 */
enum class ContractProfile(
    val title: String,
    val subtitle: String,
    val suggestedHolidayMonthlyMinutes: Int,
    val suggestedRolMonthlyMinutes: Int
) {
    NOT_SET(
        title = "Non impostato",
        subtitle = "Inserisci i valori riportati sul tuo cedolino",
        suggestedHolidayMonthlyMinutes = 0,
        suggestedRolMonthlyMinutes = 0
    ),
    TEXTILE_INDUSTRY(
        title = "Tessile / Abbigliamento Industria",
        subtitle = "Valori iniziali indicativi e sempre modificabili",
        suggestedHolidayMonthlyMinutes = 800,
        suggestedRolMonthlyMinutes = 160
    ),
    /**
     * Zero ROL matches the subtitle, which leaves the amount for the user to take from the
     * payslip.
     */
    TEXTILE_PMI(
        title = "Tessile PMI / Uniontessile",
        subtitle = "ROL variabile con orario e turnazione: verifica il cedolino",
        suggestedHolidayMonthlyMinutes = 800,
        suggestedRolMonthlyMinutes = 0
    ),
    TEXTILE_ARTISAN(
        title = "Tessile / Moda Artigianato",
        subtitle = "Valori iniziali indicativi e sempre modificabili",
        suggestedHolidayMonthlyMinutes = 800,
        suggestedRolMonthlyMinutes = 160
    ),
    METAL_FOUR_WEEKS(
        title = "Metalmeccanici - 4 settimane",
        subtitle = "Valori iniziali indicativi e sempre modificabili",
        suggestedHolidayMonthlyMinutes = 800,
        suggestedRolMonthlyMinutes = 360
    ),
    /**
     * Differs from METAL_FOUR_WEEKS only in holiday: 1000 minutes a month, 200 more, or 16 h 40
     * min.
     */
    METAL_FIVE_WEEKS(
        title = "Metalmeccanici - 5 settimane",
        subtitle = "Valori iniziali indicativi e sempre modificabili",
        suggestedHolidayMonthlyMinutes = 1000,
        suggestedRolMonthlyMinutes = 360
    ),
    COMMERCE(
        title = "Commercio / Terziario",
        subtitle = "Base indicativa: i permessi variano con azienda e anzianità",
        suggestedHolidayMonthlyMinutes = 1040,
        suggestedRolMonthlyMinutes = 280
    ),
    CUSTOM(
        title = "Personalizzato",
        subtitle = "Usa esclusivamente i valori del tuo cedolino",
        suggestedHolidayMonthlyMinutes = 0,
        suggestedRolMonthlyMinutes = 0
    )
}
