/*
 * Checks that ChartViewModel fetches history from a quote server process, stores it and delivers
 * it to the LiveData returned by loadQuotes. It also checks that the next poll is computed from
 * the latest stored period. The test observes forever, requests history, then idles the main
 * looper in a loop until three periods arrive or twenty seconds pass.
 */
package com.sollenia.quotes.ui

import android.os.Looper
import com.sollenia.quotes.App
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.db.QuoteHist
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChartViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun historyComesFromTheServerIntoTheObservedSeriesAndTheNextPollStartsAfterTheLatestPeriod() {
        val model = ChartViewModel(app)
        var shown: Map<String, QuoteHist>? = null
        model.loadQuotes(listOf("fx.USDEUR")).observeForever { shown = it }
        QuoteServerProcess(File("stubs/quote-server/quotes.json").readText(), 1).use {
            model.fetchHistory(listOf("fx.USDEUR"))
            val deadline = System.currentTimeMillis() + 20_000
            // The loop stops at three periods or at the deadline; if the data never came, the
            // assertions after it fail.
            while (shown?.get("fx.USDEUR")?.periodList?.size != 3 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }
        assertEquals(listOf(0.9485, 0.9498, 0.9512), shown!!.getValue("fx.USDEUR").closeList.toList())
        // toNextDayMillis maps the latest period stored for the symbol to the start time of the
        // next request.
        assertEquals(1765843200001L, ChartViewModel.toNextDayMillis(app.database.quoteHistDao.latestPeriod("fx.USDEUR")))
    }
}
