/*
 * Checks QuoteRepository's blocking get() and its callback enqueue() against a fixed data set, and
 * how failures reach the caller as ApiException. Each quote row is symbol, time, last, closePrev,
 * lastSync, while QuoteData takes symbol, last, time, closePrev, lastSync. Each hist row is
 * symbol, period, two prices, then high and low, which may be null.
 */
package com.sollenia.quotes.repository

import android.os.Looper
import com.sollenia.quotes.api.ApiCallback
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.QuoteHistRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Runs against the quote-server stand-in; the app's versionCode is 1. */
@RunWith(RobolectricTestRunner::class)
class QuoteRepositoryTest {
    private val data = """{"quotes": [["fx.USDEUR", 1000, 0.95, 0.94, 1100], ["fx.USDRUB", 1000, 80.5, 80.1, 1100]],
        "hist": [["fx.USDEUR", 100, 1, 2, 3, 0.5], ["fx.USDEUR", 200, 2, 3, null, null], ["fx.USDRUB", 200, 80, 81, 82, 79]]}"""
    private val repository = QuoteRepository(RuntimeEnvironment.getApplication())

    @Test
    fun fetchesLatestQuotesWithFakeOnesAddedAndHistoryFromAPeriodOn() {
        QuoteServerProcess(data, 1).use {
            // "fake.ALPHA" is kept although the server has no such row, while the unknown "fx.XXX"
            // is dropped.
            val quotes = repository.quotesRequest(listOf("fx.USDEUR", "fake.ALPHA", "fx.XXX")).get()
            assertEquals(QuoteData("fx.USDEUR", 0.95, 1000, 0.94, 1100), quotes[0])
            assertEquals(listOf("fx.USDEUR", "fake.ALPHA"), quotes.map { it.symbol })

            // From period 200 on, the USDEUR row at period 100 is left out.
            val hist = repository.historyRequest(listOf("fx.USDEUR", "fx.USDRUB"), 200).get()
            assertEquals(listOf(QuoteHistRow("fx.USDEUR", 200, 2.0, 3.0, null, null),
                QuoteHistRow("fx.USDRUB", 200, 80.0, 81.0, 82.0, 79.0)), hist)
        }
    }

    @Test
    fun serverErrorAndServerDownReachTheCallerAsApiException() {
        // Minimum version 2 is above the app's 1, so the server refuses the app.
        QuoteServerProcess(data, 2).use {
            try {
                repository.quotesRequest(listOf("fx.USDEUR")).get()
                fail()
            } catch (e: ApiException) {
                assertEquals(ApiException.APP_VERSION_NOT_SERVED, e.status)
                assertTrue(ApiException.isNonRetryable(e.status))
            }
        }
        // The server is closed by now, so nothing listens and the call fails as a retryable
        // network error.
        try {
            repository.historyRequest(listOf("fx.USDEUR"), 0).get()
            fail()
        } catch (e: ApiException) {
            assertEquals(ApiException.NETWORK_ERROR, e.status)
            assertFalse(ApiException.isNonRetryable(e.status))
        }
    }

    @Test
    fun enqueueDeliversSuccessAndErrorOffTheMainThread() {
        // Records each outcome with the thread it arrived on.
        val results = LinkedBlockingQueue<Pair<Any, Thread>>()
        val callback = object : ApiCallback<List<QuoteData>> {
            override fun onSuccess(result: List<QuoteData>) { results.add(result to Thread.currentThread()) }
            override fun onError(e: ApiException) { results.add(e to Thread.currentThread()) }
        }
        QuoteServerProcess(data, 1).use {
            repository.quotesRequest(setOf("fx.USDRUB")).enqueue(callback)
            // poll returns null after 20 s, so a callback that never fires fails the test.
            val (result, thread) = results.poll(20, TimeUnit.SECONDS)!!
            assertEquals(listOf(QuoteData("fx.USDRUB", 80.5, 1000, 80.1, 1100)), result)
            // The callback must not run on the main looper's thread.
            assertNotEquals(Looper.getMainLooper().thread, thread)
        }
        // Without a server, enqueue reports through onError with the same network status.
        repository.quotesRequest(setOf("fx.USDRUB")).enqueue(callback)
        assertEquals(ApiException.NETWORK_ERROR, (results.poll(20, TimeUnit.SECONDS)!!.first as ApiException).status)
    }
}
