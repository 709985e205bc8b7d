/*
 * Drives the sync work end to end under Robolectric. A watchlist of five USD pairs is stored, a
 * quote server process is started with a fixed response and a mode number, and a user sync runs
 * through WorkManager. After the unique sync work finishes, the tests read SyncStatus and
 * installInfo to check what was stored, what was recorded as success or error, and what follow-up
 * work was queued. The overdue test runs CheckOverdueWorker directly to show that it needs two
 * overdue runs before it forces a sync.
 */
package com.sollenia.quotes.sync

import android.net.ConnectivityManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.db.WatchlistItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val pairs = listOf("EUR", "RUB", "GBP", "JPY", "CHF")
    /**
     * Every pair gets the same row for fx.USD plus the code, with the numbers 1000, 1.5, 1.49 and
     * 1100, and the history list is empty.
     */
    private val data = """{"quotes": [${pairs.joinToString { """["fx.USD$it", 1000, 1.5, 1.49, 1100]""" }}], "hist": []}"""

    @Before
    fun setUp() {
        AppHost.initWorkManager(app)
        // Items take their list index as position, so EUR comes first and CHF fifth.
        app.database.watchlistDao.insertWatchlist(pairs.mapIndexed { i, code -> WatchlistItem("fx_USD.USD$code", i, null) })
    }

    /**
     * Requests a forced user sync, blocks until the unique work named sync has succeeded, then
     * returns the status the manager reports.
     */
    private fun sync(): SyncStatus {
        app.syncManager.sync(true, "user")
        assertEquals(WorkInfo.State.SUCCEEDED, AppHost.awaitUniqueWork(app, "sync").state)
        return app.syncManager.getStatus()
    }

    @Test
    fun freeUsersSyncStoresTheFirstFourQuotesRecordsSuccessAndSchedulesTheNext() {
        // Mode 1 serves the data; five pairs are watched, but only four are stored, and CHF, fifth
        // by position, is left out.
        val status = QuoteServerProcess(data, 1).use { sync() }

        assertEquals(pairs.take(4).map { "fx.USD$it" }.sorted(), app.database.quoteDao.quotes.map { it.symbol }.sorted())
        assertFalse(status.isRunning)
        assertNotNull(status.lastSuccessTime)
        // The returned status equals the value the LiveData holds, and its success time is copied
        // into installInfo.
        assertEquals(status, app.syncManager.getStatusData().value)
        assertEquals(status.lastSuccessTime, app.installInfo.lastSyncTime)
        val scheduler = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scheduler").get()
        // A successful sync leaves exactly one scheduler item enqueued for the next run.
        assertEquals(WorkInfo.State.ENQUEUED, scheduler.single().state)
    }

    // Offline for WorkManager: the retry that an error schedules waits for a network.
    private fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun serverErrorIsRecordedWithItsCodeAndTheStatusStopsRunning() {
        goOffline()
        // Mode 2 makes the server fail in a way the status records as APP_VERSION_NOT_SERVED.
        val status = QuoteServerProcess(data, 2).use { sync() }

        assertFalse(status.isRunning)
        assertNull(status.lastSuccessTime)
        assertEquals(ApiException.APP_VERSION_NOT_SERVED, status.lastAttemptErrorCode)
        // One failed attempt counts one error, and no success time is set.
        assertEquals(1, status.syncErrorCount)
        assertEquals(ApiException.APP_VERSION_NOT_SERVED, app.installInfo.lastSyncAttemptErrorCode)
        val retry = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scheduler").get()
        assertEquals(WorkInfo.State.ENQUEUED, retry.single().state)
    }

    @Test
    fun overdueCheckForcesASyncOnlyOnTheSecondOverdueRun() {
        goOffline()
        val workManager = WorkManager.getInstance(app)
        // Each check enqueues a new one-off CheckOverdueWorker and blocks until it ends.
        fun check() = AppHost.awaitWork(app, OneTimeWorkRequest.from(CheckOverdueWorker::class.java).also { workManager.enqueue(it) }.id)

        // The first overdue run only sets wasAlreadyOverdue and starts no sync.
        check()
        assertTrue(app.installInfo.wasAlreadyOverdue)
        assertTrue(workManager.getWorkInfosForUniqueWork("sync").get().isEmpty())

        // The second run clears the flag and starts the unique sync work.
        check()
        assertFalse(app.installInfo.wasAlreadyOverdue)
        assertEquals(WorkInfo.State.SUCCEEDED, AppHost.awaitUniqueWork(app, "sync").state)
    }
}
