/*
 * Follows one home-screen widget through syncs against a local quote server. Two watchlist items
 * and an earlier stored quote are put in place, and the status stays blank until a sync succeeds,
 * then shows the last success time. The list service builds a row with the custom title and a
 * formatted price and change. Tapping the status icon queues a new sync, and tapping the root
 * opens the app's launch intent. Changing the opacity preference shows up as the background
 * image's alpha.
 */
package com.sollenia.quotes.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.R
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The shadow manager hosts widgets inside the test and hands back the views they were last
     * given.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun widgetShowsTheWatchlistAndSyncStatusSyncsOpensTheAppAndFollowsItsSettings() {
        // WorkManager is set up before anything queues work, as sync runs as unique work named
        // sync.
        AppHost.initWorkManager(app)
        // The second item carries its own title, Rouble, which its row must show; the first has
        // none.
        app.database.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_USD.USDEUR", 0, null), WatchlistItem("fx_USD.USDRUB", 1, "Rouble")))
        // For USDRUB the row gives 80.5 and 80.0, which the widget shows as 80.50 and a change of
        // +0.50.
        val data = """{"quotes": [["fx.USDEUR", 1000, 0.95, 0.94, 1100], ["fx.USDRUB", 1000, 80.5, 80.0, 1100]], "hist": []}"""
        // The server answers with this body while the block runs; use closes it when the block
        // ends.
        QuoteServerProcess(data, 1).use {
            // Quotes the list screen fetched and stored itself, before any sync has succeeded.
            app.database.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.9, 900, 0.9, 900)))
            val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_empty)
            // A stored quote alone is not a sync, so the status stays empty.
            assertEquals("", text(widgets.getViewFor(id), R.id.statusTextView))
            app.syncManager.sync(true, "user")
            // Keeps the finished work's info so the next sync can be told apart by its id.
            val firstSync = AppHost.awaitUniqueWork(app, "sync")

            val widget = widgets.getViewFor(id)
            // The status is the last success time in the short time format; it is only non-null
            // because the sync above succeeded.
            assertEquals(app.syncManager.getStatus().lastSuccessTime?.let { java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(it) }, text(widget, R.id.statusTextView))
            // The list rows come from the service's view factory; onDataSetChanged loads them
            // before count and getViewAt are read.
            val rows = Robolectric.buildService(WidgetItemsService::class.java).create().get().onGetViewFactory(Intent())
            rows.onDataSetChanged()
            assertEquals(2, rows.count)
            // Index 1 is the Rouble item, inserted second; apply inflates the RemoteViews into
            // real views to read their text.
            val rouble = rows.getViewAt(1)!!.apply(app, FrameLayout(app))
            assertEquals("Rouble", text(rouble, R.id.titleTextView))
            assertEquals("80.50", text(rouble, R.id.valueTextView))
            // 80.5 minus 80.0 with a sign and two decimals; in this data the text ends at the
            // slash.
            assertEquals("+0.50 /", text(rouble, R.id.changeTextView))

            // Idling the main looper lets the tap's work run before the new sync is awaited.
            widget.findViewById<View>(R.id.statusIconHitBox)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val secondSync = AppHost.awaitUniqueWork(app, "sync")
            // A different work id shows the tap queued a new sync rather than handing back the
            // first one.
            assertNotEquals(firstSync.id, secondSync.id)
            assertEquals(WorkInfo.State.SUCCEEDED, secondSync.state)

            widgets.getViewFor(id).findViewById<View>(R.id.rootView)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(app.launchIntent.component, shadowOf(app).nextStartedActivity.component)

            // A widget view read straight after commit must show the new opacity as the background
            // image's alpha.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.PREF_WIDGET_OPACITY), 100).commit()
            assertEquals(100, widgets.getViewFor(id).findViewById<ImageView>(R.id.widgetBackground)!!.imageAlpha)
        }
    }
}
