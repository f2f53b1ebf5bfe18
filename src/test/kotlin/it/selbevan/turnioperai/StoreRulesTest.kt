/*
 * Exercises AppStore under Robolectric against the application context: backup round trips,
 * refusal of malformed backups, switching state between the guest and signed-in owners, and
 * clearing. full sets every config group to values other than the defaults, so a round trip that
 * lost any field would fail the equality checks. st(font) builds small states that differ only in
 * font scale, which makes each owner's saved state easy to tell apart.
 */
package it.selbevan.turnioperai

import androidx.test.core.app.ApplicationProvider
import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.model.*
import it.selbevan.turnioperai.model.ShiftType.*
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val store = AppStore(ApplicationProvider.getApplicationContext())
    private val day = LocalDate.parse("2024-02-05")
    private fun st(font: Int) = AppState(isConfigured = true, fontScalePercent = font,
        config = AppConfig(startDate = day), accrual = AccrualConfig(countStartDate = day))
    private val full = AppState(isConfigured = true, themeMode = AppThemeMode.DARK, fontScalePercent = 120,
        config = AppConfig(RotationType.CUSTOM, NIGHT, setOf(DayOfWeek.SATURDAY, DayOfWeek.MONDAY), day, AFTERNOON,
            listOf(NIGHT, AFTERNOON, MORNING), listOf(DAILY, REST), nightEnd = "05:30"),
        overrides = mapOf(day to DayOverride(ROL, 30, 240, "07:00", "13:00", "nota"), day.plusDays(1) to DayOverride(overtimeMinutes = 45)),
        accrual = AccrualConfig(ContractProfile.COMMERCE, 1040, 280, 500, 60, day),
        salary = SalaryConfig(true, 200000, 1250, 37.5, 100, 200, 300, 1.0, 2.0, 3.5, 4.0, 5.0, 6.0, 7.0))

    @Test
    fun backupRoundTripRestoresStateAndKeepsReplacedOneForRecovery() {
        // The backup is taken of full before st(90) is saved, so the restore below replaces
        // st(90). That replaced state is what the recovery payload must then hold.
        val payload = store.exportBackup(full)
        store.save(st(90))
        assertEquals(full, store.restoreBackup(payload))
        assertEquals(full, store.load())
        assertEquals(st(90), store.restoreBackup(store.recoveryPayload()!!))
    }

    @Test
    fun invalidBackupIsRefusedWithoutTouchingState() {
        // Saving with an explicit time of 77 lets the test show that failed restores leave the
        // modification time unchanged.
        store.save(full, 77L)
        val good = store.exportBackup(st(90))
        fun variant(edit: JSONObject.() -> Unit) = JSONObject(good).apply { edit() }.toString()
        // Each case breaks one thing in an otherwise valid backup: not JSON, an empty object, a
        // wrong format, an unsupported backupVersion, a missing backupVersion, or a missing state.
        listOf("not json", "{}", variant { put("format", "altro") }, variant { put("backupVersion", 2) },
            variant { remove("backupVersion") }, variant { remove("state") }
        ).forEach { assertThrows(it, Exception::class.java) { store.restoreBackup(it) } }
        assertEquals(full, store.load())
        assertEquals(77L, store.lastModifiedMs())
        // No restore succeeded, so nothing was replaced and there is no recovery payload.
        assertNull(store.recoveryPayload())
        assertEquals(st(90), store.restoreBackup(good))
    }

    @Test
    fun switchingOwnersArchivesAndRestoresEachOwnersState() {
        store.save(st(90))
        assertEquals(st(90), store.activateAccount("A")) // first sign-in adopts the guest data
        assertEquals("A", store.ownerId())
        store.save(full)
        assertFalse(store.activateGuest().isConfigured) // adopted data is not left to the guest
        assertNull(store.ownerId())
        store.save(st(110))
        // The guest's st(110) is archived rather than adopted; activateGuest brings it back below.
        assertFalse(store.activateAccount("B").isConfigured) // later sign-ins archive the guest data
        store.save(st(85))
        assertEquals(full, store.activateAccount("A"))
        store.save(st(100))
        assertEquals(st(100), store.activateAccount("A")) // same owner: live state untouched
        assertEquals(st(110), store.activateGuest())
        assertEquals(st(85), store.activateAccount("B"))
        assertEquals(st(100), store.activateAccount("A"))
    }

    @Test
    fun clearWipesLiveStateButKeepsRecoveryPerOwner() {
        store.save(full)
        store.clear()
        assertFalse(store.load().isConfigured)
        // clear resets the modification time to 0 while keeping the replaced state recoverable.
        assertEquals(0L, store.lastModifiedMs())
        assertEquals(full, store.restoreBackup(store.recoveryPayload()!!))
        store.activateAccount("A")
        // The recovery payload belongs to the owner that cleared, so a different owner sees none.
        assertNull(store.recoveryPayload())
    }
}
