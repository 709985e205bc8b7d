/*
 * Checks PrefsStore's delegated properties through a Store of its own. Writes inside edit are held
 * back, so reads in the block still see old values and the new ones appear together after it. A
 * list pref stores both a list and an empty list. A pref built with true reads its default while
 * isEnabled is false.
 */
package com.sollenia.quotes.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsStoreTest {

    /**
     * Every Store opens the same test_store file, so a new instance reads what an earlier one
     * wrote.
     */
    class Store(override var isEnabled: Boolean) : PrefsStore<Store>(RuntimeEnvironment.getApplication(), "test_store") {
        var count by IntPref("count") { 7 }
        var gated by IntAsStringPref("gated", true) { 240 }
        var ids by StringListPref("ids") { listOf("a") }
    }

    @Test
    fun writesInsideEditAreBatchedAndAppliedTogether() {
        val store = Store(true)
        store.edit {
            count = 1
            ids = listOf("x", "y")
            // inside a batch reads still see the values from before it
            assertEquals(7, count)
            assertEquals(listOf("a"), ids)
        }
        assertEquals(1, store.count)
        assertEquals(listOf("x", "y"), store.ids)
        store.ids = emptyList()
        assertEquals(emptyList<String>(), store.ids)
    }

    @Test
    fun licenceGatedPrefReadsItsDefaultWhileDisabled() {
        Store(true).gated = 15
        assertEquals(15, Store(true).gated)
        // The stored 15 is still there, yet a disabled store reads the default 240.
        assertEquals(240, Store(false).gated)
    }
}
