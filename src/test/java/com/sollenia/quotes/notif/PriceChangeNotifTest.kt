/*
 * Runs a real sync against the local quote server and follows one price-change notification
 * through posting, opening the app and being dismissed. sync() forces a user sync and waits for
 * the unique "sync" work to succeed, so each check sees the notifier's state after a finished run.
 */
package com.sollenia.quotes.notif

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.db.WatchlistItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriceChangeNotifTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The shadow records every notification posted through the system NotificationManager.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun sync() {
        app.syncManager.sync(true, "user")
        // Anything other than SUCCEEDED fails here, before the notification asserts run.
        assertEquals(WorkInfo.State.SUCCEEDED, AppHost.awaitUniqueWork(app, "sync").state)
    }

    @Test
    fun aMoveOverTheThresholdPostsOneNotificationThatOpensTheAppAndStaysHiddenForTheDayOnceDismissed() {
        AppHost.initWorkManager(app)
        app.database.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_USD.USDEUR", 0, null), WatchlistItem("fx_USD.USDRUB", 1, null)))
        // EUR moves 5% against a 2% threshold, RUB 0.5%.
        val data = """{"quotes": [["fx.USDEUR", 1000, 0.945, 0.9, 1100], ["fx.USDRUB", 1000, 80.4, 80.0, 1100]], "hist": []}"""
        QuoteServerProcess(data, 1).use {
            sync()
            // single() also proves the RUB move stayed below the threshold.
            val posted = notifications.allNotifications.single()
            assertEquals(setOf("fx_USD.USDEUR"), app.notifier.showingNotifs.keys)

            posted.contentIntent.send()
            // Idling lets the PendingIntent's activity start reach the shadow application.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(app.launchIntent.component, shadowOf(app).nextStartedActivity.component)

            // Sending the delete intent acts as a user swiping the notification away.
            posted.deleteIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(setOf("fx_USD.USDEUR"), app.notifier.hiddenNotifs.keys)
            // The same 5% move is still there, but the hidden entry keeps it from being posted
            // again.
            sync()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }
}
