package com.sollenia.quotes.ui

import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.sollenia.quotes.R
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.widgets.KeywordSearch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun searchFiltersRowsByCodeAndName() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val toolbar = Toolbar(activity)
        activity.setContentView(toolbar)
        val item = toolbar.menu.add("search").setActionView(SearchView(activity))
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        // As SourceFragment filters its quotes by the host's search query.
        val quotes = listOf("fx_USD.USDEUR", "fx_USD.USDRUB", "fx_USD.USDJPY").map { Quote.parse(it) }
        val cache = SourceCache(activity)
        val search = KeywordSearch(activity, quotes) { cache.getOrCreate(it.source).toCardModel(it) }
        var shown = quotes.map { it.id }
        val controller = SearchController(activity).apply { onCollapse = {} }
        controller.observeQuery(activity) { query -> shown = search.search(query).map { it.id } }
        controller.setupSearchItem(item)

        fun type(text: String) {
            // Changes closer than 600 ms apart are dropped; the one that passes is published 600 ms later.
            Thread.sleep(600)
            (item.actionView as SearchView).setQuery(text, false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        item.expandActionView()
        type("rub")
        assertEquals(listOf("fx_USD.USDRUB"), shown)
        type("japanese")
        assertEquals(listOf("fx_USD.USDJPY"), shown)
    }
}
