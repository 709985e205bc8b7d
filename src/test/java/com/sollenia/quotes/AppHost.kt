/*
 * Sets WorkManager up again for each test and waits for work by polling. initWorkManager must run
 * before anything asks WorkManager for its instance. awaitUniqueWork and awaitWork then drive
 * Robolectric's main looper while polling the work's state every 50 ms, for up to 30 s.
 */
package com.sollenia.quotes

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The host's part for tests of the app's background jobs. On a device the manifest's
 * WorkManagerInitializer initialises WorkManager before Application.onCreate; Robolectric installs
 * no content providers, so each test does it for its own application (dropping the instance an
 * earlier test's application made). Robolectric's AppWidgetManager applies RemoteViews on the
 * calling thread (a launcher does it on its own), and a list's adapter needs a Looper there, so
 * the workers' threads get one.
 */
object AppHost {
    fun initWorkManager(context: Context) {
        // Clears any delegate that tests installed, so getInstance goes back to the default
        // instance.
        WorkManagerImpl.setDelegate(null)
        // Clearing the static instance lets WorkManager.initialize succeed; it throws when an
        // instance already exists.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // The factory's task is the pool's worker loop, so each of the two threads prepares its
        // Looper once and keeps it for every job it runs.
        val workers = Executors.newFixedThreadPool(2) { task -> Thread { Looper.prepare(); task.run() } }
        WorkManager.initialize(context, Configuration.Builder().setExecutor(workers).build())
    }

    /** Waits until the latest work of the unique name has finished, running the main looper meanwhile. */
    fun awaitUniqueWork(context: Context, name: String): WorkInfo = await(context) {
        // The list is empty until the work is enqueued; lastOrNull then gives null and the wait
        // keeps polling.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().lastOrNull()
    }

    fun awaitWork(context: Context, id: UUID): WorkInfo = await(context) {
        WorkManager.getInstance(context).getWorkInfoById(id).get()
    }

    private fun await(context: Context, info: () -> WorkInfo?): WorkInfo {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling first lets main-thread posts, such as an enqueue made from a callback, run
            // before the state is read.
            shadowOf(Looper.getMainLooper()).idle()
            val current = info()
            if (current != null && current.state.isFinished) {
                // A second idle delivers what the finished work posted to the main thread before
                // the caller asserts.
                shadowOf(Looper.getMainLooper()).idle()
                return current
            }
            // After 30 s this throws IllegalStateException naming the last state seen (null if
            // none).
            check(System.currentTimeMillis() < deadline) { "work not finished: $current" }
            Thread.sleep(50)
        }
    }
}
