/*
 * Runs MainActivity and the screens it opens under Robolectric on a tall screen, starting a quote
 * server process where a test needs data. Helpers build the activity, optionally storing
 * favourites and a watchlist first, and run the main looper in half-second steps so queued UI work
 * completes. Views are found by the text they show. clickRow climbs from a label to its
 * RecyclerView row and clicks it, and pick drives the AssetSelectionActivity started for a result
 * and hands the result back to MainActivity. Tests cover onboarding, the watchlist, forex search,
 * settings, the free version's limit and ad, insets, and how sync errors are shown.
 */
package com.sollenia.quotes.ui

import android.app.Activity
import android.graphics.Insets
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.R
import com.sollenia.quotes.api.QuoteServerProcess
import com.sollenia.quotes.billing.PlayStore
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.ForexSource
import com.sollenia.quotes.ui.billing.UnlockActivity
import com.sollenia.quotes.ui.settings.SettingsActivity
import com.sollenia.quotes.ui.views.HouseAdView
import org.jetbrains.anko.childrenRecursiveSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The app's screens as the launcher starts them, against the quote-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class MainScreensTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The path is resolved against the directory the tests run in.
     */
    private val data = File("stubs/quote-server/quotes.json").readText()

    @Before
    fun setUp() {
        PlayStore.install()
        AppHost.initWorkManager(app)
        // A process makes its view models with its own application: drop the one an earlier test's made.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Ten idle steps of 500 ms advance the main looper by five seconds of looper time per call, so
     * delayed posts run too.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    /**
     * Polls on wall-clock time for up to twenty seconds, settling between checks; when time runs
     * out, check throws with the description.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            settle()
            Thread.sleep(100)
        }
    }

    /**
     * With ids given, favourites USD and EUR and the watchlist rows are stored before the activity
     * is built. With none, nothing is stored, and the onboarding test relies on that to land on
     * OnboardingFragment.
     */
    private fun launch(vararg watchlist: String): MainActivity {
        if (watchlist.isNotEmpty()) {
            app.utils.edit { favouriteAssets = listOf("USD", "EUR") }
            app.database.watchlistDao.insertWatchlist(watchlist.mapIndexed { i, id -> WatchlistItem(id, i, null) })
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    private fun Activity.screen(): Fragment? = (this as MainActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Only shown TextViews count, so hidden labels never match.
     */
    private fun View.texts() = childrenRecursiveSequence().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

    private fun View.clickRow(text: String) {
        val label = childrenRecursiveSequence().filterIsInstance<TextView>().first { it.text.toString() == text }
        // Walks up from the label to the view whose parent is the RecyclerView, which is the row
        // itself, and clicks it; first throws if no such label exists.
        generateSequence(label as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        settle()
    }

    private fun search(activity: Activity, query: String) {
        val item = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, false)
        settle()
    }

    /** Runs the asset selection the onboarding opened: searches [code], taps it, hands the result back. */
    private fun pick(main: MainActivity, code: String) {
        // The intent MainActivity started for a result builds the selection screen, and the same
        // intent identifies the request when the result is fed back.
        val started = shadowOf(main).nextStartedActivityForResult
        val selection = Robolectric.buildActivity(AssetSelectionActivity::class.java, started.intent).setup().get()
        settle()
        search(selection, code)
        selection.findViewById<View>(R.id.assetsListView)!!.clickRow(code)
        shadowOf(main).receiveResult(started.intent, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
        settle()
    }

    @Test
    fun firstStartOnboardsFourAdditionalCurrenciesOneByOneThenSeedsTheWatchlist() {
        QuoteServerProcess(data, 1).use {
            val main = launch()
            assertTrue(main.screen() is OnboardingFragment)
            main.findViewById<View>(R.id.assetChooseButton)!!.performClick()
            // GBP is the first pick, made from the choose button; it is not among the rows shows
            // checks, and it ends up first in favouriteAssets.
            pick(main, "GBP")
            val list = main.findViewById<RecyclerView>(R.id.assetsListView)!!
            // The rows shown, by code, with the add row below four.
            fun shows(vararg codes: String) =
                assertEquals(codes.toList() + listOf("Add currency").take(4 - codes.size), list.texts().filter { it == it.uppercase() || it == "Add currency" })
            fun add(code: String) {
                list.clickRow("Add currency")
                pick(main, code)
            }
            fun remove(position: Int) {
                list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.actionButton)!!.performClick()
                settle()
            }
            add("JPY"); add("CHF"); add("AUD")
            // With three codes, listOf("Add currency").take(1) keeps the add row; with four codes,
            // take(0) drops it, as checked at the fourth add.
            shows("JPY", "CHF", "AUD")
            // Removing position 1 drops CHF, the middle row.
            remove(1)
            shows("JPY", "AUD")
            add("CAD"); add("USD")
            shows("JPY", "AUD", "CAD", "USD")
            // Removing position 0 drops JPY.
            remove(0)
            shows("AUD", "CAD", "USD")
            add("CHF")
            shows("AUD", "CAD", "USD", "CHF")
            main.findViewById<View>(R.id.finishButtonTextView)!!.performClick()
            settle()

            // Favourites hold the first pick, followed by the four rows in shown order.
            assertEquals(listOf("GBP", "AUD", "CAD", "USD", "CHF"), app.utils.favouriteAssets)
            assertTrue(main.screen() is MainFragment)
            // The seeded watchlist pairs GBP with each added currency in order, under GBP's
            // prefix, as pairId gives.
            waitFor("seeded watchlist") { app.database.watchlistDao.all.map { it.quoteId } == listOf("fx_GBP.GBPAUD", "fx_GBP.GBPCAD", "fx_GBP.GBPUSD", "fx_GBP.GBPCHF") }
            // The seeded watchlist's first sync ends before the server goes.
            AppHost.awaitUniqueWork(app, "sync")
        }
    }

    @Test
    fun mainScreenShowsWatchlistValuesAndSourcesAndTheFabSyncShowsItsStatus() {
        QuoteServerProcess(data, 1).use {
            val main = launch("fx_USD.USDEUR")
            val list = main.findViewById<View>(R.id.quotesListView)!!
            // Waiting for the value 0.9512 from the server data shows that the stored quote
            // reached the list.
            waitFor("quote value") { "0.9512" in list.texts() }
            assertTrue(list.texts().containsAll(listOf("Watchlist", "Euro", "All", "Currencies", "Commodities", "Crypto")))

            main.findViewById<View>(R.id.fab)!!.performClick()
            // The fab starts the unique sync work; once it ends, the toolbar subtitle reports the
            // update.
            AppHost.awaitUniqueWork(app, "sync")
            settle()
            val subtitle = main.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbarLayout)!!.subtitle
            assertTrue("$subtitle", subtitle!!.startsWith("Updated"))
        }
    }

    @Test
    fun contentStartsBelowTheTransparentStatusBar() {
        val main = launch("fx_USD.USDEUR")
        val statusBar = Insets.of(0, 63, 0, 0)
        // A status bar inset of 63 px at the top is dispatched to the decor view, and the toolbar
        // must then sit exactly 63 px down.
        main.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), statusBar).build())
        settle()
        val toolbarAt = IntArray(2).also { main.findViewById<View>(R.id.toolbar)!!.getLocationOnScreen(it) }
        assertEquals(statusBar.top, toolbarAt[1])
    }

    @Test
    fun freeUserAddingAFifthQuoteGetsTheUnlockScreen() {
        // Four watchlist items are already stored, so adding a fifth opens UnlockActivity,
        // matching the four quotes a free sync stores.
        val main = launch("fx_USD.USDEUR", "fx_USD.USDGBP", "fx_USD.USDJPY", "fx_USD.USDCHF")
        main.onWatchlistAdd("fx_USD.USDCAD")
        assertEquals(UnlockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun forexOpensTheFirstFavouritesListAndTheToolbarSearchFiltersIt() {
        // Every currency after the first in ForexSource's list gets a server row of the same
        // shape.
        val rows = ForexSource.getCurrencies().drop(1).joinToString { """["fx.USD${it.code}", 1000, 1.5, 1.49, 1100]""" }
        QuoteServerProcess("""{"quotes": [$rows], "hist": []}""", 1).use {
            val main = launch("fx_USD.USDEUR")
            val list = main.findViewById<View>(R.id.quotesListView)!!
            waitFor("main list") { "Currencies" in list.texts() }
            // Opens the Currencies section and then Forex inside it, which must put
            // SourceQuotesFragment in the container.
            list.clickRow("Currencies")
            list.clickRow("Forex")
            assertTrue(main.screen() is SourceQuotesFragment)
            val source = main.findViewById<View>(R.id.quotesListView)!!
            waitFor("forex list") { "Japanese Yen" in source.texts() }

            // Searching JPY keeps Japanese Yen and filters Euro out.
            search(main, "JPY")
            assertTrue("Japanese Yen" in source.texts())
            assertTrue("Euro" !in source.texts())
        }
    }

    @Test
    fun settingsOpenFromTheMenu() {
        val main = launch("fx_USD.USDEUR")
        // Runs the settings menu action directly, without opening the overflow menu.
        main.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun freeUserSeesTheHouseAdWhenTheBannerFails() {
        val main = launch("fx_USD.USDEUR")
        val slot = main.findViewById<ViewGroup>(R.id.contentRoot)!!
        // The ad is expected as the last child of contentRoot, and visible.
        val ad = slot.getChildAt(slot.childCount - 1)
        assertTrue(ad is HouseAdView)
        assertEquals(View.VISIBLE, ad.visibility)
    }

    @Test
    fun syncErrorsShowAToastOrForTheNonRetryableCodeTheUpdateDialog() {
        app.utils.edit { favouriteAssets = listOf("USD", "EUR") }
        app.database.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_USD.USDEUR", 0, null)))
        app.database.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.95, 1000, 0.94, 1100)))
        // No server is running for this first sync, so it fails; the controller is kept so the
        // activity can be recreated later.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
        var main = screen.get()
        main.findViewById<View>(R.id.fab)!!.performClick()
        AppHost.awaitUniqueWork(app, "sync")
        settle()
        // The toast text doubles as the assertion message, so a mismatch shows what was displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Server error"))

        // A rotation while the sync and the history both hold an error shows neither again.
        val toasts = ShadowToast.shownToastCount()
        ViewModelProvider(main).get(ChartViewModel::class.java).fetchHistory(listOf("fx.USDEUR"))
        // The history fetch fails in the same way and adds exactly one toast.
        waitFor("history error") { ShadowToast.shownToastCount() == toasts + 1 }
        main = screen.recreate().get()
        settle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())

        // Mode 2 answers with the non-retryable code, which shows a dialog instead of a toast.
        QuoteServerProcess(data, 2).use {
            main.findViewById<View>(R.id.fab)!!.performClick()
            AppHost.awaitUniqueWork(app, "sync")
            settle()
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
