/*
 * Sends one exception through ErrorHandler and follows it everywhere it goes. The handler given to
 * the constructor receives the same throwable, and the Log2 appender holds an [error] line for it.
 * The recording analytics shadow gets an exception event with origin unhandled_error. One
 * notification on the error_reports channel carries a content intent composing a support email
 * that names the action and the exception. The Config line swaps FirebaseAnalytics for the
 * recording shadow of AnalyticsEventsTest, whose package must be instrumented for that.
 */
package com.sollenia.quotes.util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.sollenia.quotes.App
import com.sollenia.quotes.util.analytics.AnalyticsEventsTest
import e.d.a.a.log.Log2
import e.d.a.a.log.PatternFormatter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnalyticsEventsTest.RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class ErrorHandlerTest {

    @Test
    fun uncaughtErrorIsLoggedSentAndOfferedAsAnEmailThenPassedOn() {
        val app = RuntimeEnvironment.getApplication() as App
        // The recorded events sit in a companion object shared by every test, so they are cleared
        // first.
        AnalyticsEventsTest.RecordingAnalytics.events.clear()
        var passedOn: Throwable? = null
        val error = IllegalStateException("boom")
        // The lambda takes the place of the next handler; assertSame shows ErrorHandler calls it
        // within this call, with the very same object.
        ErrorHandler(app) { _, e -> passedOn = e }.uncaughtException(Thread.currentThread(), error)
        assertSame(error, passedOn)

        // Writing the App's appender with tag error and 0 rows dumps every entry under that tag,
        // with no date since the pattern is null.
        val log = StringBuilder().also { Log2.getAppender().write(it, PatternFormatter(null), "error", 0, false) }
        assertTrue(log.toString(), log.startsWith("[error] java.lang.IllegalStateException: boom"))
        val event = AnalyticsEventsTest.RecordingAnalytics.events.single { it.first == "exception" }.second!!
        assertEquals("unhandled_error", event.getString("origin"))

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("error_reports", notification.channelId)
        // The notification's PendingIntent is read back through its shadow to get the email intent
        // it would fire.
        val email = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf(app.getString(com.sollenia.quotes.R.string.CONFIG_SUPPORT_EMAIL)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("action: unhandled_error") && body.contains("java.lang.IllegalStateException: boom"))
    }
}
