package com.sollenia.quotes.ui.list

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.App
import com.sollenia.quotes.AppHost
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.SourceRegistry
import com.sollenia.quotes.ui.RenameQuoteDialog
import com.sollenia.quotes.ui.list.item.DividerItem
import com.sollenia.quotes.ui.list.item.GroupItem
import com.sollenia.quotes.ui.list.item.ItemType
import com.sollenia.quotes.ui.list.item.QuoteGroupItem
import com.sollenia.quotes.ui.list.item.QuoteItem
import com.sollenia.quotes.ui.list.view.GroupItemView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QuoteListTest {
    /**
     * Hosts the list as MainFragment does (watchlist group, then the forex group of sources) and
     * routes the list's calls as MainActivity does; neither compiles yet.
     */
    class Host : AppCompatActivity(), ListCallback {
        val viewModel by lazy { ViewModelProvider(this)[WatchlistViewModel::class.java] }
        lateinit var list: QuotesListView

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
            list = QuotesListView(this, Robolectric.buildAttributeSet().build()).also { setContentView(it) }
            list.listListener = this
            viewModel.items.observe(this) { list.listRoot = tree(it) }
        }

        private fun tree(watchlist: List<WatchlistItem>) = GroupItem("root", ItemType.NONE).apply {
            isComplete = true
            isExpanded = true
            addChild(GroupItem("watchlist", ItemType.NONE).apply {
                isComplete = true
                isExpanded = true
                watchlist.sortedBy { it.order }.forEach { addChild(QuoteItem(it.quote, it).apply { isFavorite = true }) }
                addChild(DividerItem())
            })
            addChild(QuoteGroupItem("fx_", R.string.FOREX_SOURCE_TITLE, R.drawable.group_ecb).apply {
                listOf("ecb", "cbr").forEach { addChild(QuoteGroupItem(it, SourceRegistry.getSource(it).position, R.drawable.group_cbr)) }
            })
        }

        fun showData() = viewModel.itemsById.observe(this) { list.quotesData = it }

        override fun onSelectionChanged(selectedIds: List<String>) = viewModel.fetchQuotes(selectedIds)
        override fun onItemLongClick(itemId: String) = viewModel.addQuote(itemId)
        override fun onItemClick(itemId: String) = viewModel.removeQuote(itemId)
        override fun onQuotesLoaded(quotes: List<WatchlistItem>, message: String?) = viewModel.reorderQuote(quotes, message!!)
        override fun onQuoteShare(id: String, text: String, author: String) =
            RenameQuoteDialog.newInstance(id, text, author).show(supportFragmentManager, "DialogRename")
    }

    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var host: Host
    private val recycler get() = host.list.getChildAt(1) as RecyclerView
    private val rows get() = (0 until recycler.childCount).map { recycler.getChildAt(it) as ItemView }
    private val ids get() = (recycler.adapter as QuotesAdapter).getItems().orEmpty().map { it.id }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out: ids=$ids root=${host.list.listRoot} data=${host.list.quotesData} vis=${(0 until host.list.childCount).map { host.list.getChildAt(it).visibility }}" }
            Thread.sleep(20)
        }
    }

    private fun row(id: String) = rows.first { it.item?.id == id } as ItemViewQuote
    private fun ItemViewQuote.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun watchlist() = app.database.watchlistDao.all.sortedBy { it.order }.map { it.quoteId to it.title }

    @Before
    fun startWithTwoQuotes() {
        AppHost.initWorkManager(app)
        // The view-model factory keeps the first Application it was given; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app.database.watchlistDao.insertWatchlist(listOf(WatchlistItem("fx_USD.USDEUR", 0, null), WatchlistItem("fx_USD.USDRUB", 1, null)))
        app.database.quoteDao.saveQuotes(listOf(QuoteData("fx.USDEUR", 0.95, 1000, 0.94, 1100), QuoteData("fx.USDRUB", 80.5, 1000, 80.0, 1100)))
        host = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    private fun showData() {
        host.showData()
        until { ids.size == 4 }
    }

    @Test
    fun listShowsTheSpinnerUntilDataArrivesThenRowsWithValues() {
        until { host.list.listRoot != null }
        assertEquals(View.VISIBLE, host.list.getChildAt(0).visibility)
        showData()
        assertEquals(View.GONE, host.list.getChildAt(0).visibility)
        assertEquals(listOf("fx_USD.USDEUR", "fx_USD.USDRUB", "divider", "fx_"), ids)
        assertEquals("80.50", row("fx_USD.USDRUB").text(R.id.valueTextView))
    }

    @Test
    fun groupTapExpandsAndCollapses() {
        showData()
        rows.first { it is GroupItemView }.performClick()
        until { ids.size == 7 }
        assertEquals(listOf("fx_", "ecb", "cbr", "divider"), ids.drop(3))
        rows.first { it.item!!.id == "fx_" }.performClick()
        until { ids.size == 4 }
    }

    private fun pickFromRowMenu(quoteId: String, index: Int) {
        row(quoteId).findViewById<View>(R.id.menuButton)!!.performClick()
        val popup = shadowOf(app).latestPopupWindow
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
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
        assertEquals(listOf("fx_USD.USDEUR" to null, "fx_USD.USDRUB" to null), watchlist())

        pickFromRowMenu("fx_USD.USDEUR", 0)
        until { ids.size == 3 }
        assertEquals(listOf("fx_USD.USDRUB" to null), watchlist())
    }

    @Test
    fun draggingARowReordersTheWatchlist() {
        showData()
        val touch = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touch) as ItemTouchHelper.Callback
        val first = recycler.getChildViewHolder(rows[0])
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG)
        drag.onMove(recycler, first, recycler.getChildViewHolder(rows[1]))
        // The divider below the watchlist takes no drop.
        assertEquals(false, drag.onMove(recycler, first, recycler.getChildViewHolder(rows[2])))
        until { first.adapterPosition == 1 }
        drag.clearView(recycler, first)
        until { watchlist().first().first == "fx_USD.USDRUB" }
        assertEquals(listOf("fx_USD.USDRUB" to null, "fx_USD.USDEUR" to null), watchlist())
    }
}
