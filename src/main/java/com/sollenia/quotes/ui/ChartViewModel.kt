/*
 * Supplies quote history to the chart screen from the database and polls a remote source for newer
 * rows. loadQuotes merges the database LiveData of one or two symbols into a single map.
 * fetchHistory requests rows after the latest stored period and inserts successful results on a
 * background executor. apiErrorCode holds the last error status and is cleared when each request
 * starts.
 */
package com.sollenia.quotes.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.sollenia.quotes.App
import com.sollenia.quotes.api.ApiCallback
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.db.QuoteHist
import com.sollenia.quotes.db.QuoteHistRow
import com.sollenia.quotes.util.LogTag
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Random

class ChartViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * toNextDayMillis adds one millisecond to a stored UTC timestamp, so 1000 becomes 1001, while
     * null and 0 both give 0.
     */
    companion object {
        private val logger = LogTag(ChartViewModel::class.java)

        /** @return Time in millis since epoch to be used as hist start point for next poll. */
        fun toNextDayMillis(time: Long?): Long =
                // if latest quote is not known (full poll), use zero
                time?.takeIf { it != 0L }?.let { millis ->
                    DateTime(millis, DateTimeZone.UTC)
                            .plus(1)
                            .millis
                } ?: 0
    }

    private val app = application.applicationContext as App
    /**
     * Cleared with value when a request starts; the error callback uses postValue and skips
     * posting when the status matches the current one.
     */
    val apiErrorCode = MutableLiveData<Int>()// last error status

    private val repository = app.database.quoteHistDao

    // returns QuoteHist for a single or two symbols
    fun loadQuotes(symbols: List<String>): MediatorLiveData<Map<String, QuoteHist>> {
        val result = MediatorLiveData<Map<String, QuoteHist>>()
        // symbols[0] throws IndexOutOfBoundsException on an empty list, and symbols after the
        // second are ignored.
        val first = symbols[0]
        val second = symbols.getOrNull(1)

        var firstHist: QuoteHist? = null
        var secondHist: QuoteHist? = null

        // Emits only when every requested symbol has a non-null history; a null clears that slot,
        // and result keeps its previous map until the slot is filled again.
        fun tryEmit() {
            if (second == null) {
                if (firstHist != null) {
                    result.value = mapOf(first to firstHist!!)
                }
            } else if (firstHist != null && secondHist != null) {
                result.value = mapOf(first to firstHist!!, second to secondHist!!)
            }
        }

        result.addSource(repository.historyLiveData(first, app.database)) { quoteHist: QuoteHist? ->
            firstHist = quoteHist
            tryEmit()
        }

        if (second != null) {
            result.addSource(repository.historyLiveData(second, app.database)) { quoteHist: QuoteHist? ->
                secondHist = quoteHist
                tryEmit()
            }
        }

        return result
    }

    fun fetchHistory(symbols: List<String>) {
        // latestPeriod runs on the calling thread for every symbol, but only the first symbol's
        // start point is sent with the request.
        val nextPollDays = symbols.map { toNextDayMillis(repository.latestPeriod(it)) }
        val nextPollDay = nextPollDays.firstOrNull() ?: 0

        if (symbols.isEmpty()) {
            return
        }

        val requestTime = System.currentTimeMillis()
        // Setting value requires the main thread, so fetchHistory must be called there.
        apiErrorCode.value = null

        app.dataStore.historyRequest(symbols, nextPollDay).enqueue(object : ApiCallback<List<QuoteHistRow>> {
            override fun onError(e: ApiException) {
                val value = apiErrorCode.value
                if (value == null || value != e.status) {
                    apiErrorCode.postValue(e.status)
                }

                finishLoad()
            }

            override fun onSuccess(rows: List<QuoteHistRow>) {
                // Pads the reply time to a random 500–1499 ms: a reply after 300 ms with a delay
                // of 800 sleeps 500 ms more, while a slower reply goes on at once.
                val randomDelay = Random().nextInt(1000) + 500
                val lapsed = System.currentTimeMillis() - requestTime

                if (lapsed < randomDelay) {
                    Thread.sleep(randomDelay - lapsed)
                }

                logger.v { "Saving data $rows" }
                // update db
                app.executors.backgroundExecutor.execute {
                    repository.insertHistory(rows)
                }

                // Queued without waiting for the background insert to finish.
                finishLoad()
            }

            private fun finishLoad() {
                // Runs on the main thread because fetchHistory sets apiErrorCode.value; with an empty
                // list it returns before making a request.
                app.executors.mainExecutor.execute {
                    fetchHistory(emptyList())
                }
            }
        })
    }
}
