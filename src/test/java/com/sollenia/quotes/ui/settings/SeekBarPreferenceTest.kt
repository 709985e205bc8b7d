package com.sollenia.quotes.ui.settings

import com.sollenia.quotes.ui.settings.preferences.OpacityPreference
import com.sollenia.quotes.ui.settings.preferences.TextSizePreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeekBarPreferenceTest {

    @Test
    fun rangeComesFromTheStyleableAndValuesShowAsPercentOrSignedSteps() {
        val app = RuntimeEnvironment.getApplication()
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "255").addAttribute(android.R.attr.min, "-3").build()

        val opacity = OpacityPreference(app, attrs)
        assertEquals(255, opacity.max)
        assertEquals(-3, opacity.min)
        assertEquals("50%", opacity.formatValue(128))

        val textSize = TextSizePreference(app, attrs)
        assertEquals("Default", textSize.formatValue(0))
        assertEquals("+3", textSize.formatValue(3))
        assertEquals("-2", textSize.formatValue(-2))
    }
}
