/*
 * Runs MainActivity over a database seeded with three watchlist quotes and two favourite assets,
 * then saves quotes and waits for the list's adapter to show them. The QuotesListView's first
 * child is the loading indicator and its second is the RecyclerView. Tests read rows from the
 * laid-out children and ids from the adapter. They check changes both there and in the watchlist
 * table, and await background work by polling with until, which also runs the main looper.
 */
package com.sollenia.quotes.ui.list

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.PlayStore
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.ui.MainActivity
import com.sollenia.quotes.ui.list.view.ItemView
import com.sollenia.quotes.ui.list.view.ItemViewQuote
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen's list as MainActivity and MainFragment host it, with three quotes in the watchlist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class QuoteListTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<QuotesListView>(R.id.quotesListView)!!
    private val recycler get() = list.getChildAt(1) as RecyclerView
    private val rows get() = (0 until recycler.childCount).map { recycler.getChildAt(it) as ItemView }
    /**
     * The adapter's ids include group and divider rows, in display order. The list is empty before
     * the adapter has items.
     */
    private val ids get() = (recycler.adapter as QuotesAdapter).getItems().orEmpty().map { it.id }
    private val watchlistIds = listOf("fx_USD.USDEUR", "fx_USD.USDRUB", "fx_USD.USDGBP")

    /**
     * Polls for up to 30 s of wall time, running due main-looper work on each pass. It sleeps 20
     * ms between passes so background threads can progress, and its failure message lists the
     * current ids.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out: ids=$ids" }
            Thread.sleep(20)
        }
    }

    @Before
    fun startWithThreeQuotes() {
        PlayStore.install()
        AppHost.initWorkManager(app)
        // The view-model factory keeps the first Application it was given; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app.utils.edit { favouriteAssets = listOf("USD", "EUR") }
        // Orders 0, 1 and 2 fix the watchlist's order; a null title means the default one.
        app.database.watchlistDao.insertWatchlist(watchlistIds.mapIndexed { i, id -> WatchlistItem(id, i, null) })
        // The activity is built last, after the database and preferences are seeded.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun showData() {
        app.database.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.95, 1000, 0.94, 1100), QuoteData("fx.USDRUB", 80.5, 1000, 80.0, 1100), QuoteData("fx.USDGBP", 0.79, 1000, 0.8, 1100)))
        // Until quotes are saved the spinner shows, so wait for all three watchlist ids to reach
        // the adapter.
        until { ids.containsAll(watchlistIds) }
    }

    /**
     * Throws if no laid-out row has that item id.
     */
    private fun row(id: String) = rows.first { it.item?.id == id } as ItemViewQuote
    private fun ItemViewQuote.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Reads the table sorted by order as (quote id, title) pairs.
     */
    private fun watchlist() = app.database.watchlistDao.all.sortedBy { it.order }.map { it.quoteId to it.title }

    @Test
    fun listShowsTheSpinnerUntilDataArrivesThenRowsWithValues() {
        assertEquals(View.VISIBLE, list.getChildAt(0).visibility)
        showData()
        assertEquals(View.GONE, list.getChildAt(0).visibility)
        // The saved 80.5 shows with two decimals.
        assertEquals("80.50", row("fx_USD.USDRUB").text(R.id.valueTextView))
    }

    @Test
    fun groupTapExpandsAndCollapses() {
        showData()
        val before = ids
        // Tapping the group row expands it and adds ids; a second tap restores exactly the earlier
        // list.
        rows.first { it.item!!.id == "fx_" }.performClick()
        until { ids.size > before.size }
        rows.first { it.item!!.id == "fx_" }.performClick()
        until { ids == before }
    }

    private fun pickFromRowMenu(quoteId: String, index: Int) {
        row(quoteId).findViewById<View>(R.id.menuButton)!!.performClick()
        val popup = shadowOf(app).latestPopupWindow
        // A depth-first search for the first ListView in the popup's content.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Index 0 removes the row and index 1 opens the rename dialog, as the tests below use
        // them.
        find(popup.contentView)!!.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rename(quoteId: String, title: String) {
        pickFromRowMenu(quoteId, 1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val edit = dialog.findViewById<EditText>(R.id.textView)!!
        // A text field (the IME offers a text keyboard, capitalising words).
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.inputType and InputType.TYPE_MASK_CLASS)
        edit.setText(title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun rowMenuRenamesAndRemoves() {
        showData()
        val defaultTitle = row("fx_USD.USDRUB").text(R.id.titleTextView)
        rename("fx_USD.USDRUB", "Rouble")
        until { row("fx_USD.USDRUB").text(R.id.titleTextView) == "Rouble" }
        // A blank name restores the default title.
        rename("fx_USD.USDRUB", " ")
        until { row("fx_USD.USDRUB").text(R.id.titleTextView) == defaultTitle }
        // Restoring the default stores a null title, not the blank text.
        assertEquals(watchlistIds.map { it to null }, watchlist())

        pickFromRowMenu("fx_USD.USDEUR", 0)
        until { "fx_USD.USDEUR" !in ids }
        // Removing the first item leaves the others in their order.
        assertEquals(listOf("fx_USD.USDRUB" to null, "fx_USD.USDGBP" to null), watchlist())
    }

    /** A finger's long press on the row [from], held, then moved down by one row, then lifted. */
    private fun longPressAndDragDown(from: View) {
        // Uses window coordinates, since the events are dispatched to the window's decor view.
        val at = IntArray(2).also { from.getLocationInWindow(it) }
        val x = at[0] + from.width / 2f
        val y = at[1] + from.height / 2f
        // All events share this down time, which marks them as one gesture.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, dy: Float) {
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Holds past the long-press timeout, with 100 ms to spare, so the long press registers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Four quarter-row steps end one row below the start instead of jumping there.
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, step * from.height / 4f)
        touch(MotionEvent.ACTION_UP, from.height.toFloat())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aLongPressAndDragOfAWatchlistRowReordersTheWatchlist() {
        showData()
        longPressAndDragDown(row("fx_USD.USDEUR"))
        until { watchlist().first().first == "fx_USD.USDRUB" }
        assertEquals(listOf("fx_USD.USDRUB", "fx_USD.USDEUR", "fx_USD.USDGBP"), watchlist().map { it.first })
        // Groups and dividers sit between the rows, so only watchlist ids are compared.
        assertEquals(listOf("fx_USD.USDRUB", "fx_USD.USDEUR", "fx_USD.USDGBP"), ids.filter { it in watchlistIds })

        // The divider below the watchlist takes no drop: the last row stays last.
        longPressAndDragDown(row("fx_USD.USDGBP"))
        // There is no until here because nothing is expected to change; the one-second idle after
        // the lift is the only wait.
        assertEquals(listOf("fx_USD.USDRUB", "fx_USD.USDEUR", "fx_USD.USDGBP"), watchlist().map { it.first })
        assertEquals(listOf("fx_USD.USDRUB", "fx_USD.USDEUR", "fx_USD.USDGBP"), ids.filter { it in watchlistIds })
    }
}
