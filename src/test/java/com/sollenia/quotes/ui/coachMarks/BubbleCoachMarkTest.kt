/*
 * Shows BubbleCoachMark inside a FragmentActivity whose content is a FrameLayout holding one 100
 * by 50 anchor at left 200, top 40. The container is passed as the anchor and the view's id as the
 * preferred anchor. Time moves only as idle advances the main looper's clock. A tap dismisses the
 * bubble and records its content key in installInfo, which then stops marks with that key from
 * showing. A timeout or the anchor's removal dismisses it without recording anything.
 */
package com.sollenia.quotes.ui.coachMarks

import android.animation.ValueAnimator
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.sollenia.quotes.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BubbleCoachMarkTest {
    // Animations off, as in the device setting, so the bubble's pulse does not run the clock on.
    init { ValueAnimator.setDurationScale(0f) }
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val anchor = View(activity).apply { id = View.generateViewId() }
    private val container = FrameLayout(activity).apply {
        addView(anchor, FrameLayout.LayoutParams(100, 50).apply { leftMargin = 200; topMargin = 40 })
        activity.setContentView(this)
    }
    /**
     * A getter, so each read sees the dismissed ids as they are stored now.
     */
    private val dismissedIds get() = (activity.application as App).installInfo.coachMarkDismissedIds

    /**
     * The default 10 s timeout outlasts every idle in these tests, so such marks stay up until
     * tapped or until their anchor goes.
     */
    private fun mark(timeout: Long = 10_000) =
        BubbleCoachMark.Builder(contentKey = "search", context = activity, anchor = container,
                                preferredAnchorId = anchor.id, message = "Search here")
            .apply { setTimeout(timeout) }.build()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun showsAfterItsDelayBelowTheAnchorAndATapRecordsIt() {
        val mark = mark(timeout = 0)
        mark.show(delay = 1500L)
        // Nothing is attached 1 ms before the 1500 ms delay ends; the next millisecond shows the
        // bubble.
        idle(1499)
        assertFalse(mark.getContentView().isAttachedToWindow)
        idle(1)
        val bubble = mark.getContentView()
        assertTrue(bubble.isAttachedToWindow)
        val anchorOnScreen = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val params = bubble.rootView.layoutParams as WindowManager.LayoutParams
        // The bubble's window sits at the anchor's bottom edge on screen: its top plus its 50 px
        // height.
        assertEquals(anchorOnScreen[1] + anchor.height, params.y)

        val now = SystemClock.uptimeMillis()
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertFalse(bubble.isAttachedToWindow)
        assertEquals(listOf("search"), dismissedIds)

        // This mark has the same content key as the tapped one, so it never attaches.
        val again = mark()
        again.show(0)
        idle(1)
        assertFalse(again.getContentView().isAttachedToWindow)
    }

    @Test
    fun timeoutAndAnchorRemovalDismissWithoutRecording() {
        val timedOut = mark(timeout = 3000)
        idle(1)
        timedOut.show(0)
        idle(1)
        assertTrue(timedOut.getContentView().isAttachedToWindow)
        // 3000 ms after showing, the timeout has removed the bubble.
        idle(3000)
        assertFalse(timedOut.getContentView().isAttachedToWindow)

        val detached = mark()
        detached.show(0)
        idle(1)
        assertTrue(detached.getContentView().isAttachedToWindow)
        container.removeView(anchor)
        // Removing the anchor dismisses the bubble at once, without running the looper.
        assertFalse(detached.getContentView().isAttachedToWindow)
        assertEquals(emptyList<String>(), dismissedIds)
    }
}
