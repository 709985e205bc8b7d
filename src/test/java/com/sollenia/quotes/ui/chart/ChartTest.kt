/*
 * Draws Chart and ChartPreview into real bitmaps, as GraphicsMode NATIVE allows, over 121 days of
 * closes, and drives them with synthetic touches. Chart's listener passes a tapped or dragged
 * index to InfoView, which formats its date and value. The preview's listener copies its selected
 * window into the chart's viewport. Every view is first given a parent and laid out at 1200 by
 * 600, since drawing and touches both depend on that size.
 */
package com.sollenia.quotes.ui.chart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.sollenia.quotes.R
import com.sollenia.quotes.source.CbrSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    // 121 daily closes at noon UTC from 2024-01-01, 10 px a day on a 1200 px wide view
    private val history = ChartData(LongArray(121) { 1704110400000L + it * DateUtils.DAY_IN_MILLIS },
                                 DoubleArray(121) { 90.0 + it % 7 }, Color.BLUE, "RUB",
                                 CbrSource("cbr.").createFormatter(context))

    private fun <T : View> laidOut(view: T) = view.apply {
        FrameLayout(context).addView(this)
        measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1200, 600)
    }

    private fun drawn(view: View) = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * Sends one single-pointer event at x. The y is always 300, the view's vertical middle, and
     * the down and event times are both now.
     */
    private fun touch(view: View, action: Int, x: Float) =
        SystemClock.uptimeMillis().let { view.dispatchTouchEvent(MotionEvent.obtain(it, it, action, x, 300f, 0)) }

    @Test
    fun drawsTheHistoryAndShowsTheTappedOrDraggedPoint() {
        val chart = laidOut(Chart(context, null))
        val info = InfoView(context, null).apply { setData(history) }
        chart.setListener { index -> index?.let(info::setDataIndex) }
        chart.setData(history)
        chart.setViewport(history.times.first(), history.times.last())

        val pixels = drawn(chart).let { IntArray(1200 * 600).apply { it.getPixels(this, 0, 1200, 0, 0, 1200, 600) } }
        // More than 1200 strongly blue, weakly red pixels means more than one per column on
        // average, which shows the series was drawn in its Color.BLUE.
        assertTrue(pixels.count { Color.blue(it) > 200 && Color.red(it) < 100 } > 1200)

        // At 10 px a day, x 600 is index 60, whose value is 90 + 60 % 7 = 94.
        touch(chart, MotionEvent.ACTION_DOWN, 600f)
        touch(chart, MotionEvent.ACTION_UP, 600f)
        assertEquals("Fri, Mar 1", info.findViewById<TextView>(R.id.dateTextView)!!.text)
        assertEquals("94.00 RUB", info.findViewById<TextView>(R.id.valueTextView)!!.text)

        touch(chart, MotionEvent.ACTION_DOWN, 600f)
        // Dragging to x 300 reaches index 30, whose value is 90 + 30 % 7 = 92. The info updates
        // during the move, without a lift.
        touch(chart, MotionEvent.ACTION_MOVE, 300f)
        assertEquals("Wed, Jan 31", info.findViewById<TextView>(R.id.dateTextView)!!.text)
        assertEquals("92.00 RUB", info.findViewById<TextView>(R.id.valueTextView)!!.text)
    }

    @Test
    fun previewWindowMovesAndResizesDownToAWeekAndTheChartFollows() {
        val chart = laidOut(Chart(context, null)).apply { setData(history) }
        val preview = laidOut(ChartPreview(context, null))
        preview.setListener { start, end -> chart.setViewport(start, end) }
        // A drag from the left edge before the history has come is refused.
        touch(preview, MotionEvent.ACTION_DOWN, 0f)
        touch(preview, MotionEvent.ACTION_MOVE, 300f)
        touch(preview, MotionEvent.ACTION_UP, 300f)
        preview.setData(history)
        // A draw follows setData before the window is read. The default window starts at index 90
        // and covers the last 30 days.
        drawn(preview)
        assertEquals(history.times[90], preview.selectedVpStart)

        // The window spans 900 to 1200 px. Grabbing its middle and moving 300 px left shifts it 30
        // days, to indexes 60 through 90.
        touch(preview, MotionEvent.ACTION_DOWN, 1050f)
        touch(preview, MotionEvent.ACTION_MOVE, 750f)
        touch(preview, MotionEvent.ACTION_UP, 750f)
        // pixels map back to times within float rounding
        assertEquals(history.times[60].toDouble(), preview.selectedVpStart.toDouble(), 1000.0)
        assertEquals(history.times[90].toDouble(), preview.selectedVpEnd.toDouble(), 1000.0)
        assertEquals(preview.selectedVpStart to preview.selectedVpEnd, chart.viewportStart to chart.viewportEnd)

        // A touch two pixels inside the window's left edge, now at 600 px, grabs that edge.
        // Dragging it past the right edge shrinks the window only down to a week.
        touch(preview, MotionEvent.ACTION_DOWN, 602f)
        touch(preview, MotionEvent.ACTION_MOVE, 1100f)
        assertEquals(DateUtils.WEEK_IN_MILLIS.toDouble(), (preview.selectedVpEnd - preview.selectedVpStart).toDouble(), 1000.0)
        assertEquals(preview.selectedVpStart to preview.selectedVpEnd, chart.viewportStart to chart.viewportEnd)
        touch(preview, MotionEvent.ACTION_UP, 1100f)

        // At half the width the window is where its times are: a drag from its middle moves it.
        preview.layout(0, 0, 600, 600)
        // After the new 600 px layout, the preview is refreshed and redrawn so its geometry
        // follows the width.
        preview.requestRefresh()
        drawn(preview)
        val start = preview.selectedVpStart
        // At 5 px a day, the window's middle lies at its day offset from the first time, times 5.
        val middle = ((start + preview.selectedVpEnd) / 2 - history.times[0]).toFloat() / DateUtils.DAY_IN_MILLIS * 5
        touch(preview, MotionEvent.ACTION_DOWN, middle)
        touch(preview, MotionEvent.ACTION_MOVE, middle - 50f)
        // Moving 50 px left at 5 px a day moves the start 10 days earlier.
        assertEquals((start - 10 * DateUtils.DAY_IN_MILLIS).toDouble(), preview.selectedVpStart.toDouble(), 1000.0)
    }
}
