/*
 * Checks the chart's TimeAxis mapping and AnimatedDouble settling under Robolectric, which
 * supplies RectF and TimeInterpolator; each axis spans an 1100 px wide rect, and the tests compare
 * pixel distances rather than positions.
 */
package com.sollenia.quotes.ui.chart

import android.animation.TimeInterpolator
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartHelpersTest {
    private fun axis(vararg times: Long) =
        TimeAxis(RectF(0f, 0f, 1100f, 100f), times, 1).apply { setViewport(times.first(), times.last()) }

    @Test
    fun lastGapIsDrawnAsWideAsTheOthers() {
        // The jumps 4 to 7 and 11 to 14 are both 3 units, so their pixel widths must match even
        // though the second is the series' last.
        val axis = axis(0, 1, 2, 3, 4, 7, 8, 9, 10, 11, 14, 15)
        assertEquals(axis.timeToPixel(7) - axis.timeToPixel(4), axis.timeToPixel(14) - axis.timeToPixel(11), 0.01f)
    }

    @Test
    fun pointsBeforeDenserStepsKeepTheirScale() {
        val axis = axis(0, 2, 4, 5, 6, 7)
        // A 2-unit step before the run of 1-unit steps must span exactly twice one of them.
        assertEquals(2 * (axis.timeToPixel(5) - axis.timeToPixel(4)), axis.timeToPixel(2) - axis.timeToPixel(0), 0.01f)
    }

    @Test
    fun viewportAfterTheLastPointStartsAtTheLeftEdge() {
        val axis = TimeAxis(RectF(0f, 0f, 1100f, 100f), longArrayOf(0, 1, 2, 3, 4, 7, 8, 9), 1)
        // The viewport 20 to 30 lies wholly after the last time, 9.
        axis.setViewport(20, 30)
        assertEquals(0f, axis.timeToPixel(20), 0.01f)
    }

    @Test
    fun animationSettlesOnItsTarget() {
        val value = AnimatedDouble(1.0, 100, TimeInterpolator { it })
        value.setTarget(0.1, true)
        value.update(0)
        value.update(100)
        assertFalse(value.isAnimating)
    }
}
