/*
 * Checks AppState's install record and LicenseStorage against the SharedPreferences of
 * Robolectric's application, which each test gets fresh.
 */
package com.sollenia.quotes

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun recordsFirstOpenOnceAndReportsVersionChange() {
        val changes = mutableListOf<Pair<Int, Int>>()
        // The callback gets the prior and current version; it staying empty shows a first open
        // reports no change.
        val first = AppState(context) { prior, current -> changes.add(prior!! to current!!) }
        val firstOpen = first.firstOpenDate
        assertNotEquals(0L, firstOpen)
        assertEquals(1, first.lastOpenVersion)
        assertEquals(emptyList<Pair<Int, Int>>(), changes)

        // A second AppState on the same preferences finds the version already recorded, so it
        // reports nothing.
        AppState(context) { prior, current -> changes.add(prior!! to current!!) }
        assertEquals(emptyList<Pair<Int, Int>>(), changes)

        // Rolling the stored version back to 0 makes the next AppState see an upgrade from 0 to
        // the app's 1.
        first.setLastOpenVersion(0)
        val upgraded = AppState(context) { prior, current -> changes.add(prior!! to current!!) }
        assertEquals(listOf(0 to 1), changes)
        assertEquals(firstOpen, upgraded.firstOpenDate)
    }

    @Test
    fun licenceStorageSlotsReadBackAndAreNotPlainText() {
        // The third argument separates the stored slots; a LicenseStorage with "other" at the end
        // reads null from the same file.
        val storage = LicenseStorage(context, "licence_file", "esp")
        storage.setFirstValue("token-123")
        storage.setSecondValue("entry-456")
        assertEquals("token-123", LicenseStorage(context, "licence_file", "esp").firstValue)
        assertEquals("entry-456", storage.secondValue)

        // Every stored value is joined into one string, so neither value may appear in readable
        // form anywhere in the file.
        val raw = context.getSharedPreferences("licence_file", 0).all.values.joinToString()
        assertFalse(raw, raw.contains("token-123") || raw.contains("entry-456"))
        assertNull(LicenseStorage(context, "licence_file", "other").firstValue)
    }
}
