/*
 * Tracks the app's sync state and schedules sync work through WorkManager. A SyncStatus guarded by
 * this object's lock is the in-memory source of truth. It is seeded from AppState at construction,
 * changed by sync, markStarted and onSyncFinished, written back through AppState.edit and
 * published to observers via LiveData. For each run markStarted must come before onSyncFinished,
 * since each throws if the running flag is not in the state it requires. scheduleNextSync enqueues
 * a delayed "scheduler" job sized by the error-count backoff, while sync enqueues the unique
 * "sync" job itself.
 */
package com.sollenia.quotes.sync

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sollenia.quotes.App
import com.sollenia.quotes.AppState
import com.sollenia.android.utils.ThrowableFormatter
import e.d.a.a.log.Log2
import java.util.concurrent.TimeUnit

class SyncManager(private val application: Application) {
    /**
     * Passed to appStore.edit as a bound reference so that only the error count is written,
     * leaving the other persisted fields untouched.
     */
    private class ErrorCountUpdater(private val status: SyncStatus) {
        fun updateErrorCount(appState: AppState) {
            appState.setSyncErrorCount(status.syncErrorCount)
        }
    }

    private val appStore: AppState = (application.applicationContext as App).installInfo
    private val statusData = MutableLiveData<SyncStatus>()
    /**
     * Built from persisted values with isRunning false, because the running flag is never
     * persisted; it relies on appStore being declared above, as property initializers run in
     * declaration order.
     */
    private var status : SyncStatus= SyncStatus(false, appStore.getLastSyncTime(), appStore.getLastSyncAttemptTime(), appStore.getSyncErrorCount(), appStore.getLastSyncAttemptErrorCode())

    // The delay grows with the number of consecutive errors, but never exceeds the regular sync interval.
    private fun getBackoffDelay(syncStatus: SyncStatus): Long {
        // Worked example with a 60-minute interval: errorCount 1 reads index 0 and yields 0 ms,
        // errorCount 3 reads index 2 and yields 600,000 ms, and any count of 8 or more reads the
        // last entry, 240 minutes, which then loses to the 60-minute cap.
        val errorCount = syncStatus.syncErrorCount
        var backoffDelay = getSyncIntervalMillis();
        if (errorCount > 0) {
            backoffDelay = Math.min(
                60 * 1000 * BACKOFF_MINUTES[Math.min(errorCount, BACKOFF_MINUTES.size) - 1],
                backoffDelay
            );
        }
        return backoffDelay;
    }

    private fun getSyncIntervalMillis(): Long {
        // updatePeriod is treated as minutes, so 60 gives 3,600,000 ms.
        return (application.applicationContext as App).utils.updatePeriod.toLong() * 60 * 1000;
    }

    /**
     * Its ignore discards the message, which lets sync call checkOverdue just for its Boolean
     * result without logging anything.
     */
    private class NoOpLogger {
        companion object {
            val NOOP: SyncManager.NoOpLogger = NoOpLogger();
        }

        fun ignore(s: String) {
        }
    }

    /**
     * Each get() blocks the calling thread until WorkManager returns the work list for that unique
     * name.
     */
    private fun logWorkInfos(msg: String) {
        Log2.log("sync", "data outdated: last sync " + msg + " ago")
        val workManager = WorkManager.getInstance(application)
        Log2.log(
            "sync", "syncWorkInfos: " + workManager.getWorkInfosForUniqueWork("sync").get()
                .joinToString()
        )
        Log2.log(
            "sync",
            "schedulerWorkInfos: " + workManager.getWorkInfosForUniqueWork("scheduler").get()
                .joinToString()
        )
        Log2.log(
            "sync",
            "checkOverdueWorkInfos: " + workManager.getWorkInfosForUniqueWork("checkOverdue").get()
                .joinToString()
        )
    }

    /**
     * Runs after the property initializers above, so status is already loaded; the initial value
     * is posted, and the three unique works are logged only if the last attempt is overdue.
     */
    init {
        statusData.postValue(status)
        checkOverdue { msg: String -> logWorkInfos(msg) }
    }

    /**
     * Writes all four persisted fields from one snapshot; isRunning is not among them.
     */
    internal class StatusApplier(private val status: SyncStatus) {
        fun applyStatus(appState: AppState) {
            appState.setLastSyncTime(status.lastSuccessTime)
            appState.setLastSyncAttemptTime(status.lastAttemptTime)
            appState.setSyncErrorCount(status.syncErrorCount)
            appState.setLastSyncAttemptErrorCode(status.lastAttemptErrorCode)
        }
    }

    fun sync(resetStatus: Boolean, origin: String) {
        if (resetStatus) {
            // Only the error count is zeroed, so the next scheduleNextSync computes the full
            // interval rather than a backoff delay.
            val newStatus = synchronized(this) {
                status = status.copy(status.isRunning, status.lastSuccessTime, status.lastAttemptTime, 0, status.lastAttemptErrorCode)
                status
            }

            appStore.edit(ErrorCountUpdater(newStatus)::updateErrorCount)
            // postValue, as sync, markStarted and onSyncFinished also run on worker threads.
            statusData.postValue(newStatus)
        }

        val workManager = WorkManager.getInstance(application);
        // get() blocks until WorkManager answers; more than one entry under the unique name is
        // treated as an invalid state and throws.
        val workInfos = workManager.getWorkInfosForUniqueWork("sync").get();
        if (workInfos.size > 1) {
            throw Exception ("several works in workManager, workInfos=$workInfos");
        }
        val existingState: WorkInfo.State? = if (workInfos.isNotEmpty()) workInfos.first().state else null;

        // A running sync is left alone, anything else is replaced.
        val policy = if (existingState == WorkInfo.State.RUNNING) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE;

        val workRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setInputData(Data.Builder().putString("origin", origin).build())
            .build()

        workManager.enqueueUniqueWork("sync", policy, workRequest).result
        // The no-op callback makes checkOverdue report only whether the last attempt is overdue.
        Log2.log("sync", "enqueued (origin=" + origin + ", isOverdue=" + checkOverdue { s -> NoOpLogger.NOOP.ignore(s) } + ", exstPolicy=" + policy.name + ", exstState=" + existingState?.name + ")")
    }

    fun getStatus(): SyncStatus {
        synchronized(this) { return status }
    }

    fun getStatusData(): LiveData<SyncStatus> {
        return statusData
    }

    // Overdue means more than one and a half sync intervals have passed since the last attempt.
    fun checkOverdue(onOverdue: (String) -> Unit): Boolean {
        val now = System.currentTimeMillis()
        // A missing last attempt counts as time zero, so a status with no recorded attempt reports
        // overdue for any realistic interval.
        val last = getStatus().lastAttemptTime ?: 0L
        val elapsed = now - last;
        // Worked example: with a 60-minute interval the threshold is 5,400,000 ms, or 90 minutes;
        // integer division truncates odd values.
        if (elapsed > 3 * getSyncIntervalMillis() / 2) {
            onOverdue.invoke(ThrowableFormatter.formatDuration(elapsed));
            return true;
        }
        return false;
    }

    fun onSyncFinished(finishTime: Long, errorCode: Int?) {
        val newStatus = synchronized(this) {
            if (status.isRunning) {
                // On success (errorCode null) the success time advances and the errors reset to 0;
                // on failure lastSuccessTime is kept and the count rises by one, for example from
                // 2 to 3, which lengthens the next backoff.
                status = SyncStatus(
                    false,
                    if (errorCode == null) finishTime else status.lastSuccessTime,
                    finishTime,
                    if (errorCode == null) 0 else status.syncErrorCount + 1,
                    errorCode
                )
                status
            } else {
                throw IllegalStateException("not running");
            }
        }
        // Persisted after the lock is released, so the edit runs without holding this object's
        // monitor.
        appStore.edit(StatusApplier(newStatus)::applyStatus)
        statusData.postValue(newStatus)
    }

    fun markStarted() {
        val newStatus = synchronized(this) {
            // Pairs with onSyncFinished, so two syncs can never be marked running at once.
            if (!status.isRunning) {
                status = status.copy(true, status.lastSuccessTime, status.lastAttemptTime, status.syncErrorCount, status.lastAttemptErrorCode)
                status
            } else {
                throw IllegalStateException("already running")
            }
        }
        // Only posted and never persisted, since the running flag lives in memory alone.
        statusData.postValue(newStatus)
    }

    fun scheduleNextSync() {
        val status = getStatus();
        val now = System.currentTimeMillis();
        val elapsed = now - (status.lastAttemptTime ?: 0L);
        val backoffDelay = getBackoffDelay(status);
        // Worked example: a 60-minute interval with 3 errors gives a 10-minute backoff; if 4
        // minutes have passed since the last attempt the delay is 6 minutes, and if 12 have passed
        // it clamps to 0.
        val initialDelay = Math.max(backoffDelay - elapsed, 0L);
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val workRequest = OneTimeWorkRequest.Builder(SchedulerWorker::class.java).setConstraints(constraints).setInitialDelay(
                initialDelay,
                TimeUnit.MILLISECONDS
            ).build();
        // REPLACE drops any pending scheduler job, so only the most recent schedule stands, and
        // that job waits for a connected network.
        WorkManager.getInstance(application).enqueueUniqueWork("scheduler", ExistingWorkPolicy.REPLACE, workRequest).result;
        Log2.log(
            "sync", "scheduled (elapsed = " + ThrowableFormatter.formatDuration(elapsed) + ", " +
                    "syncErrorCount = " + status.syncErrorCount + ", " +
                    "initialDelay = " + ThrowableFormatter.formatDuration(initialDelay) + ")"
        );
    }

    /**
     * Error counts above the array size reuse its last entry, 240 minutes.
     */
    companion object {
        // Retry delays in minutes, indexed by the number of consecutive sync errors.
        private val BACKOFF_MINUTES : Array<Long> = arrayOf(0L, 5L, 10L, 15L, 30L, 60L, 120L, 240L);
    }
}
