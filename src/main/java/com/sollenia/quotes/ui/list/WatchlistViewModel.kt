/*
 * Backs the watchlist screen by exposing the stored watchlist, the latest quotes keyed by symbol,
 * the sync status and a merged error code. Quote fetching is batched so that at most one request
 * is in flight: ids collect in pendingIds, a non-null pendingSince marks an open request, and each
 * finished request calls fetchQuotes again to send whatever piled up in the meantime. Adding,
 * removing, renaming and reordering each log an analytics event, change the database on the
 * background executor and then refresh the app widgets.
 */
package com.sollenia.quotes.ui.list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.sollenia.quotes.App
import com.sollenia.quotes.api.ApiCallback
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.Currency
import com.sollenia.quotes.source.ForexSource
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import com.sollenia.quotes.widget.AppWidgetUpdater
import e.d.a.a.log.Log2
import java.util.Random

class WatchlistViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val LOG = LogTag(WatchlistViewModel::class.java)
    }
    private val widgetHelper by lazy { AppWidgetUpdater.UpdateHandle(application, "list") }
    private val prefs by lazy { AnalyticsEvents(application) }
    private val errorCode = MutableLiveData<Int>()
    private val app = application.applicationContext as App
    private val dao = app.database.watchlistDao
    private val repository = app.database.quoteDao
    private val pendingIds = HashSet<String>()
    private var pendingSince: Long? = null

    val items = dao.observeAll()
    /**
     * If two entries share a symbol, the later one wins.
     */
    val itemsById: LiveData<Map<String, QuoteData>> = Transformations.map(
        repository.observeQuotes()
    ) { entries ->
        entries.associateBy({ it.symbol }, { it })
    }
    val syncState = app.syncManager.getStatusData()

    /**
     * Merges sync status and local request errors into one code; a running sync clears the code,
     * and values equal to the current one are dropped.
     */
    val apiErrorCode: LiveData<Int> = MediatorLiveData<Int>().apply {
        // Lets the very first value through even when it is null, since a null would otherwise
        // match the initial null and be skipped.
        var lastErrorInitialized = false
        addSource(syncState) {
            val value = if (it.isRunning) null else it.lastAttemptErrorCode
            if (lastErrorInitialized && value == this.value) return@addSource
            this.value = value
            lastErrorInitialized = true
        }
        addSource(errorCode) {
            if (lastErrorInitialized && it == this.value) return@addSource
            this.value = it
            lastErrorInitialized = true
        }
    }

    fun loadWatchlist() {
        Log2.log("watchlist", "init")
        app.executors.backgroundExecutor.execute {
            // first code is the base currency, the rest are the quoted ones
            val currencyCodes = app.utils.favouriteAssets
            // Throws if the stored list is empty or if a code is not a Currency name.
            val baseCurrency = Currency.valueOf(currencyCodes.first())
            val quoteIds = currencyCodes.drop(1)
            // Pairs without an id are dropped but keep their index as their order, so orders can
            // have gaps: for quoted codes X, Y and Z where Y has no pair, the orders are 0 and 2.
            // With no quoted codes, USD and EUR are used.
            val items = (if (quoteIds.isEmpty()) listOf(Currency.USD.code, Currency.EUR.code) else quoteIds).mapIndexedNotNull { index, quoteId ->
                ForexSource.pairId(
                    baseCurrency,
                    Currency.valueOf(quoteId)
                )?.let {
                    WatchlistItem(it, index, null)
                }
            }
            dao.insertWatchlist(items)
            app.syncManager.sync(false, "init")
        }
    }

    /**
     * Must run on the main thread, because it sets errorCode directly, and only after itemsById
     * has a value, otherwise it throws.
     */
    fun fetchQuotes(requestIds: List<String>) {
        if (itemsById.value == null) {
            error("not loaded from local db")
        }
        // Returns the ids to send only when no request is in flight; otherwise they wait in
        // pendingIds and the null result ends the call.
        val sendRequestIds: Set<String> = synchronized(pendingIds) {
            pendingIds.addAll(requestIds)
            if (pendingIds.isNotEmpty() && pendingSince == null) {
                val result = HashSet(pendingIds)
                pendingIds.clear()
                pendingSince = System.currentTimeMillis()
                return@synchronized result
            }
            null
        } ?: return
        errorCode.value = null
        app.dataStore.quotesRequest(sendRequestIds).enqueue(object : ApiCallback<List<QuoteData>> {
            // Clearing pendingSince frees the slot, and the call with an empty list then sends
            // anything queued while this request ran.
            private fun retry() {
                pendingSince = null
                app.executors.mainExecutor.execute { fetchQuotes(listOf()) }
            }
            override fun onError(e: ApiException) {
                errorCode.postValue(e.status)
                retry()
            }
            override fun onSuccess(result: List<QuoteData>) {
                // delay next request
                val needDelay = Random().nextInt(1000) + 500L
                val actualDelay = System.currentTimeMillis() - pendingSince!!
                if (actualDelay < needDelay) {
                    Thread.sleep(needDelay - actualDelay)
                }
                app.executors.backgroundExecutor.execute { repository.saveQuotes(result) }
                retry()
            }
        })
    }

    fun addQuote(symbol: String) {
        Log2.log("watchlist", "add: $symbol")
        prefs.logWatchlistAdd(symbol)
        app.executors.backgroundExecutor.execute {
            val quotes = items.value!!
            val lastElem = quotes.maxByOrNull { it.order }
            // Appends after the highest existing order, or at 0 on an empty list, and needs items
            // to be loaded already.
            val nextOrder = if (lastElem == null) 0 else lastElem.order + 1
            val item = WatchlistItem(symbol, nextOrder, null)
            dao.insertWatchlist(listOf(item))
            widgetHelper.updateAll()
        }
    }

    fun removeQuote(symbol: String) {
        Log2.log("watchlist", "remove: $symbol")
        prefs.logWatchlistRemove(symbol)
        app.executors.backgroundExecutor.execute {
            dao.deleteFromWatchlist(symbol)
            widgetHelper.updateAll()
        }
    }

    fun renameQuote(symbol: String, name: String?) {
        Log2.log("watchlist", "rename: $symbol, title=$name")
        prefs.logWatchlistRename(symbol, name)
        app.executors.backgroundExecutor.execute {
            dao.updateTitle(symbol, name)
            widgetHelper.updateAll()
        }
    }

    fun reorderQuote(quotes: List<WatchlistItem>, symbol: String) {
        // Expects the list built by computeReorder, which contains the moved symbol, and logs that
        // symbol's new order.
        val item = quotes.find { it.quoteId == symbol } ?: run {
            throw Exception("item not found: $symbol")
        }
        Log2.log("watchlist", "reorder: $symbol, order=${item.order}")
        prefs.logWatchlistReorder(symbol, item.order)
        app.executors.backgroundExecutor.execute {
            // Writes every shifted item, not just the moved one, so the stored orders stay
            // consistent with each other.
            dao.updateAll(quotes)
            widgetHelper.updateAll()
        }
    }
}
