/*
 * Keeps the whole app state as one JSON string in private SharedPreferences and moves that live
 * state between a guest slot and per-account slots. save and load wrap the private encode and
 * decode pair. decode rebuilds each section field by field and falls back to defaults for anything
 * missing or invalid. Switching owner writes the current state as a backup-format payload under
 * the leaving owner's key, then decodes the target's payload and saves it as the live state. clear
 * and restoreBackup first store a recovery copy keyed by whoever owns the data at that moment.
 */
package it.selbevan.turnioperai.data

import android.content.Context
import it.selbevan.turnioperai.model.AccrualConfig
import it.selbevan.turnioperai.model.AppConfig
import it.selbevan.turnioperai.model.AppState
import it.selbevan.turnioperai.model.AppThemeMode
import it.selbevan.turnioperai.model.CURRENT_SCHEMA_VERSION
import it.selbevan.turnioperai.model.ContractProfile
import it.selbevan.turnioperai.model.DayOverride
import it.selbevan.turnioperai.model.RotationType
import it.selbevan.turnioperai.model.SalaryConfig
import it.selbevan.turnioperai.model.ShiftType
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class AppStore(context: Context) {
    /**
     * One preferences file holds everything: the live state, the legacy font scale, the owner
     * marker, the guest and account archives, the recovery slots and the sync bookkeeping, under
     * both the constant keys and the literal string keys.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing stored, the result is a default state that keeps only the legacy font scale,
     * clamped to 80..130 (a stored 150 becomes 130).
     */
    fun load(): AppState {
        val saved = preferences.getString(STATE_KEY, null)
        if (saved.isNullOrBlank()) {
            return AppState(
                fontScalePercent = preferences.getInt(LEGACY_FONT_SCALE_KEY, 100)
                    .coerceIn(MIN_FONT_SCALE, MAX_FONT_SCALE)
            )
        }
        // Any parse or decode failure gives the same fallback as an empty store, and the next save
        // overwrites the unreadable string.
        return runCatching { decode(JSONObject(saved)) }
            .getOrElse {
                AppState(
                    fontScalePercent = preferences.getInt(LEGACY_FONT_SCALE_KEY, 100)
                        .coerceIn(MIN_FONT_SCALE, MAX_FONT_SCALE)
                )
            }
    }

    /**
     * The font scale is also written to its legacy key so that load's fallback paths keep it.
     * apply() writes asynchronously, and the timestamp defaults to the time of the call.
     */
    fun save(state: AppState, modifiedAtMs: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putString(STATE_KEY, encode(state).toString())
            .putInt(LEGACY_FONT_SCALE_KEY, state.fontScalePercent)
            .putLong(LAST_MODIFIED_KEY, modifiedAtMs)
            .apply()
    }

    /**
     * Returns 0 when nothing has been saved since install or since the last clear.
     */
    fun lastModifiedMs(): Long =
        preferences.getLong(LAST_MODIFIED_KEY, 0L)

    /**
     * The recovery copy is written with commit() before the removal. The owner marker, the
     * archives, the recovery slots and the sync entries stay in place.
     */
    fun clear() {
        preserveRecovery(load())
        preferences.edit()
            .remove(STATE_KEY)
            .remove(LAST_MODIFIED_KEY)
            .remove(LEGACY_FONT_SCALE_KEY)
            .apply()
    }

    /**
     * A null owner means the live state belongs to the guest.
     */
    fun ownerId(): String? =
        preferences.getString("archive_owner", null)

    /**
     * Cases: the same user returns the live state untouched. On the very first sign-in from guest,
     * the guest data becomes the account's data. On a later sign-in from guest, the guest data is
     * archived. When switching accounts, the previous owner's state is archived. For example, the
     * first sign-in of A keeps the current data, and after going back to guest, signing in as B
     * for the first time yields a fresh AppState().
     */
    fun activateAccount(userId: String): AppState {
        val currentOwner = ownerId()
        if (currentOwner == userId) return load()

        val currentState = load()
        val editor = preferences.edit()
        if (currentOwner != null) {
            // The archive uses exportBackup's wrapper, so the decode below must read its "state"
            // member.
            editor.putString("account_archive_" + currentOwner, exportBackup(currentState))
        }

        // The first sign-in keeps the guest data for the account instead of archiving it.
        val shouldAdoptCurrent =
            currentOwner == null && !preferences.getBoolean("guest_adopted", false)
        // This runs only when guest data was already adopted once, so only later sign-ins preserve
        // the guest state here.
        if (currentOwner == null && !shouldAdoptCurrent) {
            editor.putString("guest_archive", exportBackup(currentState))
        }

        // The archive is read before the owner marker changes. A user with no archive gets null
        // here.
        val accountPayload = preferences.getString("account_archive_" + userId, null)
        // commit() is synchronous, so ownerId() already returns userId by the time save runs.
        // guest_adopted becomes true whichever branch ran.
        editor
            .putString("archive_owner", userId)
            .putBoolean("guest_adopted", true)
            .commit()

        // An existing account archive wins over adopting the guest data, and a fresh default state
        // is the last choice.
        val nextState = when {
            accountPayload != null ->
                decode(JSONObject(accountPayload).getJSONObject("state"))
            shouldAdoptCurrent -> currentState
            else -> AppState()
        }
        // The switched-in state is stamped with the current time as its modification time.
        save(nextState)
        return nextState
    }

    /**
     * Already a guest: nothing is archived or moved.
     */
    fun activateGuest(): AppState {
        val currentOwner = ownerId() ?: return load()
        val guestPayload = preferences.getString("guest_archive", null)
        // With no guest archive yet, the guest starts from defaults.
        val guestState = if (guestPayload == null) {
            AppState()
        } else {
            decode(JSONObject(guestPayload).getJSONObject("state"))
        }
        // load() rereads the live state, which still belongs to the leaving owner, and archives it
        // under that owner. Removing archive_owner makes ownerId() return null afterwards.
        preferences
            .edit()
            .putString("account_archive_" + currentOwner, exportBackup(load()))
            .putBoolean("guest_adopted", true)
            .remove("archive_owner")
            .commit()
        // The restored guest state becomes live with a new modification time.
        save(guestState)
        return guestState
    }

    /**
     * Each owner has one recovery slot, keyed by the owner at call time ("guest" when there is
     * none), and each call overwrites that slot.
     */
    fun preserveRecovery(state: AppState) {
        preferences
            .edit()
            .putString("recovery_" + (ownerId() ?: "guest"), exportBackup(state))
            .commit()
    }

    /**
     * This shares the slot with preserveRecovery, so whichever ran last wins. The payload is
     * stored as given, without any format check.
     */
    fun preserveCloudRecovery(payload: String) {
        preferences
            .edit()
            .putString("recovery_" + (ownerId() ?: "guest"), payload)
            .commit()
    }

    /**
     * The slot is looked up for the current owner only, so another account's recovery is not
     * visible until that account is active.
     */
    fun recoveryPayload(): String? =
        preferences.getString("recovery_" + (ownerId() ?: "guest"), null)

    /**
     * Returns 0 for a user with no recorded sync.
     */
    fun syncRevision(userId: String): Long =
        preferences.getLong("revision_" + userId, 0L)

    fun syncedPayload(userId: String): String? =
        preferences.getString("synced_" + userId, null)

    /**
     * The revision and the payload are committed in one edit, so they always describe the same
     * sync.
     */
    fun markSynced(userId: String, revision: Long, payload: String) {
        preferences
            .edit()
            .putLong("revision_" + userId, revision)
            .putString("synced_" + userId, payload)
            .commit()
    }

    /**
     * The wrapper holds a format tag, a version and the encoded state, indented by 2 spaces.
     * Account and guest archives use the same wrapper, so restoreBackup's format check accepts
     * them.
     */
    fun exportBackup(state: AppState): String {
        return JSONObject().apply {
            put("format", BACKUP_FORMAT)
            put("backupVersion", BACKUP_VERSION)
            put("state", encode(state))
        }.toString(2)
    }

    /**
     * Checks run in order: format tag, then version, then the state object. Each failure throws
     * before anything is written.
     */
    fun restoreBackup(payload: String, modifiedAtMs: Long = System.currentTimeMillis()): AppState {
        val backup = JSONObject(payload)
        // optString yields an empty string for a missing tag, so files without one are rejected
        // here with IllegalArgumentException.
        require(backup.optString("format") == BACKUP_FORMAT) {
            "Il file selezionato non è un backup di Turni Operai Italia"
        }
        val version = backup.optInt("backupVersion", 0)
        // A missing version reads as 0 and is rejected. Only version 1 passes today.
        require(version in 1..BACKUP_VERSION) { "Versione del backup non supportata" }
        // Whatever schema version the backup carried, the restored state is marked as
        // CURRENT_SCHEMA_VERSION.
        val state = decode(
            backup.optJSONObject("state") ?: error("Il backup non contiene dati validi")
        ).copy(schemaVersion = CURRENT_SCHEMA_VERSION)
        // The state being replaced is kept as a recovery copy before the overwrite.
        preserveRecovery(load())
        save(state, modifiedAtMs)
        return state
    }

    /**
     * Enums are stored by name and dates as ISO strings, which is what decode parses back.
     */
    private fun encode(state: AppState): JSONObject = JSONObject().apply {
        put("schemaVersion", CURRENT_SCHEMA_VERSION)
        put("isConfigured", state.isConfigured)
        put("themeMode", state.themeMode.name)
        put("fontScalePercent", state.fontScalePercent)
        put("config", encodeConfig(state.config))
        put("accrual", encodeAccrual(state.accrual))
        put("salary", encodeSalary(state.salary))
        put("overrides", JSONArray().apply {
            // Sorting by date makes the output order stable between saves of the same state.
            state.overrides.toSortedMap().forEach { (date, override) ->
                put(JSONObject().apply {
                    put("date", date.toString())
                    // Null fields are written as JSON null. On decode they fail the enum lookup or
                    // the HH:MM check and come back as null.
                    put("shift", override.shift?.name ?: JSONObject.NULL)
                    put("overtimeMinutes", override.overtimeMinutes)
                    put("leaveMinutes", override.leaveMinutes)
                    put("customStart", override.customStart ?: JSONObject.NULL)
                    put("customEnd", override.customEnd ?: JSONObject.NULL)
                    put("note", override.note)
                })
            }
        })
    }

    /**
     * Money is stored in integer cents and rates as doubles. decode clamps every one to be
     * non-negative, and weeklyHours to at least 1.
     */
    private fun encodeSalary(config: SalaryConfig): JSONObject = JSONObject().apply {
        put("useHourlyPay", config.useHourlyPay)
        put("monthlyGrossBaseCents", config.monthlyGrossBaseCents)
        put("hourlyGrossCents", config.hourlyGrossCents)
        put("weeklyHours", config.weeklyHours)
        put("superminimumCents", config.superminimumCents)
        put("fixedAllowanceCents", config.fixedAllowanceCents)
        put("shiftAllowanceCents", config.shiftAllowanceCents)
        put("morningPercent", config.morningPercent)
        put("afternoonPercent", config.afternoonPercent)
        put("nightPercent", config.nightPercent)
        put("saturdayPercent", config.saturdayPercent)
        put("sundayPercent", config.sundayPercent)
        put("holidayPercent", config.holidayPercent)
        put("overtimePercent", config.overtimePercent)
    }

    /**
     * countStartDate is written as an ISO date. decode replaces an unparsable one with the current
     * date.
     */
    private fun encodeAccrual(config: AccrualConfig): JSONObject = JSONObject().apply {
        put("contractProfile", config.contractProfile.name)
        put("holidayMonthlyMinutes", config.holidayMonthlyMinutes)
        put("rolMonthlyMinutes", config.rolMonthlyMinutes)
        put("initialHolidayMinutes", config.initialHolidayMinutes)
        put("initialRolMinutes", config.initialRolMinutes)
        put("countStartDate", config.countStartDate.toString())
    }

    private fun encodeConfig(config: AppConfig): JSONObject = JSONObject().apply {
        put("rotation", config.rotation.name)
        put("fixedShift", config.fixedShift.name)
        // Days are ordered by DayOfWeek.value, Monday first, so a set's iteration order does not
        // change the JSON.
        put("workingDays", JSONArray(config.workingDays.sortedBy { it.value }.map { it.name }))
        put("startDate", config.startDate.toString())
        put("startShift", config.startShift.name)
        put("threeShiftSequence", JSONArray(config.threeShiftSequence.map { it.name }))
        put("customCycle", JSONArray(config.customCycle.map { it.name }))
        put("morningStart", config.morningStart)
        put("morningEnd", config.morningEnd)
        put("afternoonStart", config.afternoonStart)
        put("afternoonEnd", config.afternoonEnd)
        put("nightStart", config.nightStart)
        put("nightEnd", config.nightEnd)
        put("dailyStart", config.dailyStart)
        put("dailyEnd", config.dailyEnd)
    }

    /**
     * Every section and field is optional. Missing or invalid values become defaults instead of
     * errors, and fixedShift also falls back when the stored shift is an absence type.
     */
    private fun decode(json: JSONObject): AppState {
        val configJson = json.optJSONObject("config") ?: JSONObject()
        val accrualJson = json.optJSONObject("accrual") ?: JSONObject()
        val salaryJson = json.optJSONObject("salary") ?: JSONObject()
        val default = AppConfig()
        val overrides = mutableMapOf<LocalDate, DayOverride>()
        val overrideArray = json.optJSONArray("overrides")
        if (overrideArray != null) {
            for (index in 0 until overrideArray.length()) {
                // Non-object entries and entries whose date is missing or unparsable are skipped
                // silently.
                val item = overrideArray.optJSONObject(index) ?: continue
                val date = runCatching { LocalDate.parse(item.getString("date")) }.getOrNull()
                    ?: continue
                // Custom times must be exactly two digits, a colon and two digits: "07:30" passes,
                // while "7:30" becomes null. Only the format is checked, so "99:99" passes.
                val override = DayOverride(
                    shift = item.optString("shift").takeIf { it.isNotBlank() }
                        ?.let { enumValueOrNull<ShiftType>(it) },
                    overtimeMinutes = item.optInt("overtimeMinutes", 0).coerceAtLeast(0),
                    leaveMinutes = item.optInt("leaveMinutes", 0).coerceAtLeast(0),
                    customStart = item.optString("customStart")
                        .takeIf { Regex("""\d{2}:\d{2}""").matches(it) },
                    customEnd = item.optString("customEnd")
                        .takeIf { Regex("""\d{2}:\d{2}""").matches(it) },
                    note = item.optString("note", "")
                )
                // Overrides that come out empty are dropped. A date that appears twice keeps its
                // last entry.
                if (!override.isEmpty) overrides[date] = override
            }
        }

        return AppState(
            schemaVersion = json.optInt("schemaVersion", CURRENT_SCHEMA_VERSION),
            isConfigured = json.optBoolean("isConfigured", false),
            config = AppConfig(
                rotation = enumValueOrNull<RotationType>(configJson.optString("rotation"))
                    ?: default.rotation,
                fixedShift = enumValueOrNull<ShiftType>(configJson.optString("fixedShift"))
                    ?.takeUnless { it.isAbsence }
                    ?: default.fixedShift,
                workingDays = configJson.optJSONArray("workingDays")
                    ?.enumSet<DayOfWeek>()
                    ?.ifEmpty { null }
                    ?: default.workingDays,
                startDate = runCatching {
                    // A missing key parses the default's own date, and an unparsable one falls
                    // back to that same date.
                    LocalDate.parse(configJson.optString("startDate", default.startDate.toString()))
                }.getOrDefault(default.startDate),
                startShift = enumValueOrNull<ShiftType>(configJson.optString("startShift"))
                    ?.takeIf {
                        // Only the three working shifts can start a rotation. Any other stored
                        // name falls back to the default.
                        it == ShiftType.MORNING || it == ShiftType.AFTERNOON || it == ShiftType.NIGHT
                    }
                    ?: default.startShift,
                threeShiftSequence = configJson.optJSONArray("threeShiftSequence")
                    ?.enumList<ShiftType>()
                    ?.takeIf {
                        // The sequence must be a permutation of the three working shifts.
                        // [MORNING, MORNING, NIGHT] has size 3 but only 2 distinct values, so it
                        // is rejected. An unknown name is dropped first and shrinks the size below
                        // 3.
                        it.size == 3 && it.toSet() ==
                            setOf(ShiftType.MORNING, ShiftType.AFTERNOON, ShiftType.NIGHT)
                    }
                    ?: default.threeShiftSequence,
                customCycle = configJson.optJSONArray("customCycle")
                    ?.enumList<ShiftType>()
                    ?.ifEmpty { null }
                    ?: default.customCycle,
                morningStart = configJson.optString("morningStart", default.morningStart),
                morningEnd = configJson.optString("morningEnd", default.morningEnd),
                afternoonStart = configJson.optString("afternoonStart", default.afternoonStart),
                afternoonEnd = configJson.optString("afternoonEnd", default.afternoonEnd),
                nightStart = configJson.optString("nightStart", default.nightStart),
                nightEnd = configJson.optString("nightEnd", default.nightEnd),
                dailyStart = configJson.optString("dailyStart", default.dailyStart),
                dailyEnd = configJson.optString("dailyEnd", default.dailyEnd)
            ),
            accrual = AccrualConfig(
                contractProfile = enumValueOrNull<ContractProfile>(
                    accrualJson.optString("contractProfile")
                ) ?: ContractProfile.NOT_SET,
                holidayMonthlyMinutes = accrualJson.optInt("holidayMonthlyMinutes", 0)
                    .coerceAtLeast(0),
                rolMonthlyMinutes = accrualJson.optInt("rolMonthlyMinutes", 0)
                    .coerceAtLeast(0),
                initialHolidayMinutes = accrualJson.optInt("initialHolidayMinutes", 0)
                    .coerceAtLeast(0),
                initialRolMinutes = accrualJson.optInt("initialRolMinutes", 0)
                    .coerceAtLeast(0),
                countStartDate = runCatching {
                    // When the date is missing or invalid, the result depends on the day decode
                    // runs, so the same JSON can decode differently on different days.
                    LocalDate.parse(
                        accrualJson.optString("countStartDate", LocalDate.now().toString())
                    )
                }.getOrDefault(LocalDate.now())
            ),
            salary = SalaryConfig(
                useHourlyPay = salaryJson.optBoolean("useHourlyPay", false),
                monthlyGrossBaseCents = salaryJson.optInt("monthlyGrossBaseCents", 0)
                    .coerceAtLeast(0),
                hourlyGrossCents = salaryJson.optInt("hourlyGrossCents", 0)
                    .coerceAtLeast(0),
                weeklyHours = salaryJson.optDouble("weeklyHours", 40.0)
                    .coerceAtLeast(1.0),
                superminimumCents = salaryJson.optInt("superminimumCents", 0)
                    .coerceAtLeast(0),
                fixedAllowanceCents = salaryJson.optInt("fixedAllowanceCents", 0)
                    .coerceAtLeast(0),
                shiftAllowanceCents = salaryJson.optInt("shiftAllowanceCents", 0)
                    .coerceAtLeast(0),
                morningPercent = salaryJson.optDouble("morningPercent", 0.0)
                    .coerceAtLeast(0.0),
                afternoonPercent = salaryJson.optDouble("afternoonPercent", 0.0)
                    .coerceAtLeast(0.0),
                nightPercent = salaryJson.optDouble("nightPercent", 0.0)
                    .coerceAtLeast(0.0),
                saturdayPercent = salaryJson.optDouble("saturdayPercent", 0.0)
                    .coerceAtLeast(0.0),
                sundayPercent = salaryJson.optDouble("sundayPercent", 0.0)
                    .coerceAtLeast(0.0),
                holidayPercent = salaryJson.optDouble("holidayPercent", 0.0)
                    .coerceAtLeast(0.0),
                overtimePercent = salaryJson.optDouble("overtimePercent", 0.0)
                    .coerceAtLeast(0.0)
            ),
            overrides = overrides,
            themeMode = enumValueOrNull<AppThemeMode>(json.optString("themeMode"))
                ?: AppThemeMode.SYSTEM,
            fontScalePercent = json.optInt("fontScalePercent", 100)
                .coerceIn(MIN_FONT_SCALE, MAX_FONT_SCALE)
        )
    }

    /**
     * The match is exact and case-sensitive. Empty or unknown names give null.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(value: String): T? =
        enumValues<T>().firstOrNull { it.name == value }

    /**
     * Unknown names are dropped rather than failing the whole list, and the order of the rest is
     * kept.
     */
    private inline fun <reified T : Enum<T>> JSONArray.enumList(): List<T> =
        (0 until length()).mapNotNull { enumValueOrNull<T>(optString(it)) }

    /**
     * Duplicate names collapse into one element.
     */
    private inline fun <reified T : Enum<T>> JSONArray.enumSet(): Set<T> =
        enumList<T>().toSet()

    companion object {
        private const val PREFERENCES_NAME = "turni_operai_preferences"
        private const val STATE_KEY = "app_state_v1"
        private const val LAST_MODIFIED_KEY = "last_modified_ms"
        private const val LEGACY_FONT_SCALE_KEY = "font_scale_percent"
        private const val BACKUP_FORMAT = "turni-operai-italia"
        // This is the upper bound of the versions restoreBackup accepts.
        private const val BACKUP_VERSION = 1
        // These bounds are public and are applied to the font scale on every load path.
        const val MIN_FONT_SCALE = 80
        const val MAX_FONT_SCALE = 130
    }
}
