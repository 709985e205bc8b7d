/*
 * Checks the events AnalyticsEvents sends by replacing FirebaseAnalytics with a Robolectric shadow
 * that keeps each logEvent name and Bundle in a shared list. The first test reads back the
 * parameters of a daily update and an API error. The second checks how an exception event is
 * labelled: by its innermost cause and the frame that threw it, with the app's package cut from
 * class names in label and message, each cut to 100 characters.
 */
package com.sollenia.quotes.util.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnalyticsEventsTest.RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class AnalyticsEventsTest {

    /** Records what reaches Firebase Analytics instead of handing it to the measurement service. */
    @Implements(FirebaseAnalytics::class)
    class RecordingAnalytics {
        @Implementation
        fun logEvent(name: String, params: Bundle?) {
            events.add(name to params)
        }

        companion object {
            /**
             * Static, so ErrorHandlerTest reads the same list; each test clears it before use.
             */
            val events = mutableListOf<Pair<String, Bundle?>>()
        }
    }

    private val events = RecordingAnalytics.events

    @Before
    fun clear() = events.clear()

    /**
     * Turns an event's Bundle into a map for whole-value comparison; a null Bundle throws here.
     */
    private fun Bundle?.toMap() = this!!.keySet().associateWith { get(it) }

    @Test
    fun eventsCarryTheirParameters() {
        val analytics = AnalyticsEvents(RuntimeEnvironment.getApplication())
        // The two ids are sent joined by a bar alongside their count, and every integer parameter
        // arrives as a Long, as the expected map shows.
        analytics.logDailyUpdate(listOf("USD", "EUR"), "enabled", 2, 240, "none")
        analytics.logApiError(255)

        assertEquals(listOf("daily_update", "api_error"), events.map { it.first })
        assertEquals(mapOf("watchlistSize" to 2L, "watchlistIds" to "USD|EUR", "priceChangeNotif" to "enabled",
            "widgetsCount" to 2L, "updatePeriod" to 240L, "launcher" to "none"), events[0].second.toMap())
        // 255 becomes 0x00ff: four lowercase hex digits after 0x.
        assertEquals(mapOf("error" to "0x00ff"), events[1].second.toMap())
    }

    @Test
    fun exceptionEventNamesTheInnermostCauseWhereTheAppThrewIt() {
        // The message names the app's package and runs past 100 characters, so both the package
        // cut and the length cut show.
        val cause = IllegalStateException("bad state in com.sollenia.quotes.db " + "x".repeat(200))
        AnalyticsEvents(RuntimeEnvironment.getApplication()).logError(RuntimeException(cause), "sync")

        val params = events.single { it.first == "exception" }.second.toMap()
        // The frame is this test method, where the cause was built, with com.sollenia.quotes
        // removed from its class name.
        assertEquals("IllegalStateException at .util.analytics.AnalyticsEventsTest.exceptionEventNamesTheInnermostCauseWhereTheAppThrewIt"
            .take(100), params["label"])
        assertEquals(("bad state in .db " + "x".repeat(200)).take(100), params["message"])
        assertEquals("sync", params["origin"])
    }
}
