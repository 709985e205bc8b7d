/*
 * A worker that calls syncManager.sync(false, "scheduler"), logs when it starts and finishes,
 * flushes the log and always reports success.
 */
package com.sollenia.quotes.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollenia.quotes.App
import e.d.a.a.log.Log2

class SchedulerWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    /**
     * The getter re-reads and casts the application context on every access.
     */
    val app: App
        get() = applicationContext.applicationContext as App

    override fun doWork(): Result {
        Log2.log("sync", "scheduler: started")
        app.syncManager.sync(false, "scheduler")
        Log2.log("sync", "scheduler: finished")
        app.flushLog()
        return Result.success()
    }
}
