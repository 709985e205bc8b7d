/*
 * Runs one full sync. A class-wide lock lets only one sync start at a time. The sync shows loading
 * on widgets, drops a stale license and fetches quotes, plus history when enabled. It then saves
 * them in a transaction, sends the daily update and price alerts, and records the result in
 * syncManager. Widgets are refreshed and the next sync is scheduled even after an ApiException.
 * Any other throwable is reported to the crash handler by doWork.
 */
package com.sollenia.quotes.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollenia.quotes.App
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.notif.NotifDecider
import com.sollenia.quotes.notif.PriceChangeNotifier
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.PriceNotifier
import com.sollenia.quotes.util.toIdSet
import com.sollenia.quotes.widget.AppWidgetUpdater
import com.sollenia.android.utils.ThrowableFormatter
import e.d.a.a.log.Log2
import java.util.Random

class SyncWorker(private val context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object {
        private val log = LogTag(SyncWorker::class.java)
    }

    val app: App = applicationContext.applicationContext as App

    private fun doSync() {
        val now = System.currentTimeMillis()
        var status: SyncStatus

        // Locking on the class object makes the check and the mark atomic across SyncWorker
        // instances in this process, so two workers cannot both start.
        synchronized(SyncWorker::class.java) {
            status = app.syncManager.getStatus()

            if (!status.isRunning) {
                app.syncManager.markStarted()
            }
        }

        // The status was read before markStarted, so isRunning reflects another sync already in
        // progress.
        if (status.isRunning) {
            Log2.log("sync", "skipped (origin=${inputData.getString("origin")}): already running")
            return
        }

        // Debug
        val elapsedText = status.lastAttemptTime?.let { ThrowableFormatter.formatDuration(now - it) }
        Log2.log("sync", "started (origin=${inputData.getString("origin")}, elapsed: ${elapsedText})")

        // Update appWidget to show progress
        val handle = AppWidgetUpdater.UpdateHandle(applicationContext, "sync")
        handle.showLoading()

        // Drop license info older than 15 days
        val licCached = app.widgetHelper.activeLicense
        // The cutoff is windowMillis plus 1,296,000,000 ms (15 days). A license whose window is T
        // is dropped once now > T + 1,296,000,000.
        val licCutoff = licCached?.windowMillis?.plus(15 * 24 * 3600 * 1000L)

        if (licCutoff != null && now > licCutoff) {
            app.widgetHelper.storeLicense(null)
        }

        // Fetch data
        try {
            // Check license — limit to 4 quotes without active license
            val licInfo = app.widgetHelper.activeLicense
            // Read again after a possible clear, so a dropped license counts as inactive.
            val licActive = licInfo != null && LicenseStatus(licInfo).isActive()

            // Load quotes & history
            val quotesByInstance = app.database.watchlistDao.all
            val quotesByWidget = quotesByInstance.map { it.quote }
            // Example: six watchlist entries without an active license fetch only the first four,
            // while setSymbols below still receives all six.
            val quotesByAll =  if (licActive) quotesByWidget else quotesByWidget.take(4)
            val quotesByAllIds = toIdSet(quotesByAll)

            val quotes = app.dataStore.quotesRequest(quotesByAllIds).get()
            // History starts at installInfo.historyCutoff, or at 0 when it is unset.
            val historical = if (app.utils.isHistoryEnabled) app.dataStore.historyRequest(
                quotesByAllIds, app.installInfo.historyCutoff ?: 0L
            ).get() else null

            // Make the sync last at least 2-4 seconds
            val calls = System.currentTimeMillis() - now
            // Example: calls took 500 ms and the random target is 3000 ms, so the thread sleeps
            // 2500 ms. Targets range from 2000 to 3999 ms.
            val callsExpected = 2000 + Random().nextInt(2000)
            if (calls < callsExpected) {
                Thread.sleep(callsExpected - calls)
            }

            // Save data to database
            app.database.runInTransaction(Runnable {
                val quoteDao = app.database.quoteDao
                quoteDao.setSymbols(toIdSet(quotesByWidget))
                quoteDao.saveQuotes(quotes)

                if (app.utils.isHistoryEnabled) {
                    // This assumes the flag reads the same as when history was fetched above.
                    app.database.quoteHistDao.insertHistory(historical!!)
                }
            })

            // Daily update check
            val notifUpdater = PriceNotifier(now)
            val updatedAt = app.installInfo.updateTime
                // The previous success time is read from the status taken at the start, before
                // onSyncFinished records this run.
                val do_update = notifUpdater.isDueForUpdate(updatedAt, status.lastSuccessTime)
            if (do_update) {
                notifUpdater.sendDailyUpdate(context, quotesByWidget)
            }

            // Update sync status
            app.syncManager.onSyncFinished(now, null)

            // Send price change notifications
            if (app.utils.notifEnabled) {
                // The decider receives the current showing and hidden maps, and collectAlerts
                // matches widget quotes to fetched quotes by symbol.
                val notifier = NotifDecider(
                    PriceChangeNotifier(context),
                    app.notifier.showingNotifs,
                    app.notifier.hiddenNotifs
                )
                val quotesBySymbol = quotes.associateBy { it.symbol }

                notifier.collectAlerts(quotesByWidget, quotesBySymbol)
            }

            Log2.log("sync", "data:\n" + quotes.joinToString("\n"))
        } catch (e: ApiException) {
            Log2.log("sync", "error: $e\n\n${ThrowableFormatter.format(e)}")
            // Records the failure status, then continues to the widget update and scheduling.
            app.syncManager.onSyncFinished(now, e.status)
        }

        // Update widget
        handle.updateAll()

        // Schedule sync
        app.syncManager.scheduleNextSync()
        Log2.log("sync", "finished")
        app.flushLog()
    }

    /**
     * Every throwable is caught and success is returned, so WorkManager never retries this work.
     */
    override fun doWork(): Result {
        try {
            doSync()
        } catch (ex: Throwable) {
            app.crashHandler.sendReport(ex, "sync")
        }
        return Result.success()
    }

}
