/*
 * An hourly periodic worker that triggers a sync only after two consecutive checks find sync
 * overdue. It keeps a flag in installInfo between runs, and any check that is not overdue clears
 * the flag. schedule must be called to enqueue it, and KEEP leaves an existing schedule untouched.
 * Each run flushes the log and reports success.
 */
package com.sollenia.quotes.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollenia.quotes.App
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.log.Log2
import java.util.concurrent.TimeUnit

class CheckOverdueWorker(private val context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(CheckOverdueWorker::class.java, 1, TimeUnit.HOURS).build()
            val wm = WorkManager.getInstance(context)
            // KEEP: enqueue only if not already scheduled
            wm.enqueueUniquePeriodicWork("checkOverdue", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    /**
     * Casting to App throws ClassCastException if the application class is anything else.
     */
    private val app = applicationContext.applicationContext as App

    override fun doWork(): Result {
        // Do a check
        if (app.syncManager.checkOverdue {}) {
            // Example: at hour 0 the check is overdue, so the flag is set and no sync runs. At
            // hour 1 it is still overdue, so the flag is cleared and a sync runs. A later overdue
            // check starts the two-step count again.
            if (app.installInfo.wasAlreadyOverdue) {
                // Second time we see overdue state, so trigger sync
                AnalyticsEvents(context).logOverdueSync("checkOverdueWorker")
                app.installInfo.edit { wasAlreadyOverdue = false }
                Log2.log("sync", "check overdue : still overdue, enqueue sync")
                app.syncManager.sync(false, "checkOverdueWorker")
            } else {
                // First time we see overdue state, save the state, will do sync next time
                app.installInfo.edit { wasAlreadyOverdue = true }
                Log2.log("sync", "check overdue : overdue (1st time)")
            }
        } else {
            app.installInfo.edit { wasAlreadyOverdue = false }
            Log2.log("sync", "check overdue: not overdue")
        }
        app.flushLog()

        // Success is returned whatever the outcome, so the periodic schedule is never put on
        // backoff by this worker.
        return Result.success()
    }

}
