/*
 * Drives one full launch from Application to main screen. It installs billing and WorkManager,
 * runs the quote server for the whole walk, and passes through onboarding, asset selection and
 * back. Robolectric records activities started for a result without running them, so the test
 * builds the selection activity itself and hands its result back to the launcher activity. settle
 * gives posted and delayed main-thread work time to run. awaitSync waits for the first background
 * sync.
 */
package com.sollenia.quotes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.billing.PlayStore
import com.sollenia.quotes.ui.AssetSelectionActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README: `mvn -B test -Dtest=Start`): the app as the launcher starts it, in
 * Robolectric. The manifest's Application, then its MAIN/LAUNCHER activity, with the Play Store's
 * billing stand-in bound and the quote-server stand-in serving stubs/quote-server/quotes.json. A
 * first start shows onboarding; the start picks the first currency offered, as a user would, and
 * finishes it, then lets the app run until its first sync settles. A PNG of each screen goes to
 * target/screens/; what it did is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Numbers the screenshots in capture order: 1-onboarding, 2-asset-selection,
     * 3-onboarding-picked, 4-main.
     */
    private var shots = 0

    @Test
    fun start() {
        // Both must be in place before the activity starts, because the app may bind billing or
        // enqueue work as soon as it is created.
        PlayStore.install()
        AppHost.initWorkManager(app)
        // `use` stops the server even when an assertion fails; minimum version 1 lets the app
        // (versionCode 1) be served.
        QuoteServerProcess(File("stubs/quote-server/quotes.json").readText(), 1).use {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            println("start: ${launch.component!!.className} (application ${app.javaClass.name})")
            @Suppress("UNCHECKED_CAST")
            val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
            settle()
            shot(main, "onboarding")

            main.findViewById<View>(R.id.assetChooseButton)!!.performClick()
            // The button's intent is only recorded here; the test must start the selection screen
            // itself.
            val pick = shadowOf(main).nextStartedActivityForResult
            val selection = Robolectric.buildActivity(AssetSelectionActivity::class.java, pick.intent).setup().get()
            settle()
            shot(selection, "asset-selection")
            val list = selection.findViewById<RecyclerView>(R.id.assetsListView)!!
            // findViewHolderForAdapterPosition is null until the list has laid out, which the
            // settle above allows.
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            settle()
            val result = shadowOf(selection)
            println("picked: ${result.resultIntent.getStringExtra("referenceAssetCode")}")
            // Hands the picked result back to the launcher activity, as the platform would on
            // return.
            shadowOf(main).receiveResult(pick.intent, result.resultCode, result.resultIntent)
            settle()
            shot(main, "onboarding-picked")

            main.findViewById<View>(R.id.finishButtonTextView)!!.performClick()
            settle()
            awaitSync()
            shot(main, "main")
            println("watchlist: ${app.database.watchlistDao.all.map { it.quoteId }}")
            println("sync: ${app.syncManager.getStatus()}")
        }
    }

    /** Runs the main looper until it has nothing due, letting posted and delayed work run. */
    private fun settle() {
        // Twenty rounds of 500 ms of looper time give 10 s of main-thread time, while the real 20
        // ms sleeps (about 0.4 s in all) let worker threads progress.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    private fun awaitSync() {
        val deadline = System.currentTimeMillis() + 60_000
        // Each check runs a full settle, so a round takes at least 0.4 s.
        while (System.currentTimeMillis() < deadline) {
            settle()
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().lastOrNull()
            // Requires both the WorkManager record and the app's own sync status to show the sync
            // as finished.
            if (work != null && work.state.isFinished && !app.syncManager.getStatus().isRunning) {
                settle()
                println("first sync: ${work.state}")
                return
            }
        }
        // A timeout is only printed, so the final screenshot and state are still produced.
        println("first sync: not settled in 60 s")
    }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${++shots}-$name.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only AppCompat activities have a support action bar; otherwise the title is left blank.
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title
        println("screen: ${activity.javaClass.simpleName} ${title ?: ""} -> ${file.path}")
    }
}
