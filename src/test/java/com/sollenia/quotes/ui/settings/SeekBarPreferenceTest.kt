/*
 * Checks TextSizePreference's value labels directly through formatValue: zero reads "Default" and
 * negative steps keep their minus sign.
 */
package com.sollenia.quotes.ui.settings

import com.sollenia.quotes.ui.settings.preferences.TextSizePreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeekBarPreferenceTest {

    @Test
    fun textSizeShowsDefaultAtZeroAndSmallerStepsWithTheirSign() {
        // Null attributes build it outside any layout or dialog.
        val textSize = TextSizePreference(RuntimeEnvironment.getApplication(), null)
        assertEquals("Default", textSize.formatValue(0))
        assertEquals("-2", textSize.formatValue(-2))
    }
}
