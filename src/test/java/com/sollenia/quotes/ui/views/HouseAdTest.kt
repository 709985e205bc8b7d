/*
 * Drives HouseAdView inside a real Robolectric activity. The view starts GONE and turns VISIBLE
 * with a non-empty app title once the delay given to showDelayed has run on the main looper. Its
 * install button then starts an ACTION_VIEW intent for a Play Store details page whose id begins
 * with com.sollenia.
 */
package com.sollenia.quotes.ui.views

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sollenia.quotes.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HouseAdTest {
    @Test
    fun cardShowsAnAppOnceFilledAndItsButtonOpensTheStorePage() {
        // An activity is used rather than the application because the intent started by the click
        // is read back from the activity's shadow.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = HouseAdView(activity).also { activity.setContentView(it) }
        // Hidden until filled: the card would otherwise show blank until the delay has run.
        assertEquals(View.GONE, ad.visibility)
        ad.showDelayed(3000)
        // Advancing the main looper's clock by the same 3000 ms runs the delayed show at once; the
        // test never waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(View.VISIBLE, ad.visibility)
        assertTrue(ad.findViewById<TextView>(R.id.appTitleTextView)!!.text.isNotEmpty())

        ad.findViewById<View>(R.id.installButton)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.sollenia."))
    }
}
