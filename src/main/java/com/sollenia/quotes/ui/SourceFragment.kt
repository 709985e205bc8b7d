/*
 * Lists the quotes of one source, marks those on the watchlist as favorites, and filters them by
 * the host's search query. bindSource parses and sorts the source's quote ids into currentQuotes.
 * onCreateView sets up the toolbar and item clicks, then starts three observers: watchlist items,
 * quote data by id, and the search query. Each observer stores its latest value in a shared local
 * and calls updateList. updateList waits until items and data are both present, reuses or rebuilds
 * a KeywordSearch over currentQuotes, and sets a freshly built root group on the list view.
 * Subclasses may override source, title and layout.
 */
package com.sollenia.quotes.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.source.QuoteSource
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.source.SourceRegistry
import com.sollenia.quotes.ui.list.ListCallback
import com.sollenia.quotes.ui.list.QuotesListView
import com.sollenia.quotes.ui.list.WatchlistViewModel
import com.sollenia.quotes.ui.list.item.GroupItem
import com.sollenia.quotes.ui.list.item.ItemType
import com.sollenia.quotes.ui.list.item.QuoteItem
import com.sollenia.quotes.ui.widgets.KeywordSearch
import com.sollenia.quotes.ui.widgets.QuoteComparator
import com.sollenia.quotes.ui.widgets.findChildView
import com.sollenia.quotes.util.LogTag

open class SourceFragment : Fragment() {

    /**
     * Pairs a source with its parsed, sorted quotes so bindSource can tell whether a rebind needs
     * new data.
     */
    data class QuotesList(
        val source: QuoteSource,
        val quotes: List<Quote>
    )

    companion object {
        private val logger = LogTag(SourceFragment::class.java)

        fun newInstance(sourceId: String, @StringRes titleResId: Int) = SourceFragment().apply {
            arguments = Bundle().apply {
                putString("sourceId", sourceId)
                putInt("titleResId", titleResId)
            }
        }
    }

    private val quotesViewModel by lazy {
        ViewModelProvider(requireActivity())[WatchlistViewModel::class.java]
    }

    /**
     * A missing sourceId argument throws here.
     */
    open val source: QuoteSource by lazy { SourceRegistry.getSource(requireArguments().getString("sourceId")!!) }

    open val title: String by lazy { getString(requireArguments().getInt("titleResId")) }

    open val layoutResId = R.layout.fragment_source

    private lateinit var quotesListView: QuotesListView
    private val repository: SourceCache by lazy { SourceCache(requireContext()) }
    private lateinit var searchListenerActivity: SearchController.SearchHost
    /**
     * This is the cached search index over currentQuotes. It is rebuilt only when null or when
     * updateList is called with forceUpdate.
     */
    private var adapter: KeywordSearch<Quote>? = null
    /**
     * This is assigned at the end of onCreateView. It reruns updateList with forceUpdate and the
     * latest observed state.
     */
    private var updateCallback: (() -> Unit)? = null
    private var currentQuotes: QuotesList? = null

    /**
     * Keyword extractor that KeywordSearch applies to each quote.
     */
    private fun bindQuoteItem(quote: Quote): KeywordSearch.ItemKeywords =
        repository.getOrCreate(source).toCardModel(quote)

    /**
     * Adding to the back stack lets Back return from the details to this list.
     */
    private fun openDetailFragment(quoteItem: QuoteItem) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DetailsFragment.newInstance(quoteItem.entry))
            .addToBackStack(null)
            .commit()
    }

    private fun buildListRoot(
        quotes: List<Quote>,
        items: List<WatchlistItem>
    ): GroupItem {
        // A hash set gives a constant-time favorite check per quote.
        val fav = items.map { it.quoteId }.toHashSet()
        val root = GroupItem("root", ItemType.NONE)
        root.setComplete(true)
        root.setExpanded(true)

        // Each quote gets its own parentless QuoteItem. For example, with watchlist ids {A, C} and
        // quotes [A, B], A is a favorite and B is not.
        quotes.forEach {
            val quoteViewItem = QuoteItem(it, null).apply {
                setParent(null)
                isFavorite = fav.contains(entry.id)
            }
            root.addChild(quoteViewItem)
        }

        // The first visible row is selected. An empty search result selects nothing.
        if (root.children.isNotEmpty()) {
            root.children.first().setSelected(true)
        }

        return root
    }

    private val isSearching: Boolean
        get() = searchListenerActivity.searchController.isExpanded

    private fun updateList(
        items: List<WatchlistItem>?,
        data: Map<String, QuoteData>?,
        query: String?,
        forceUpdate: Boolean = false,
    ) {
        if (items == null || data == null) {
            return
        }
        if (query == null && this.isSearching) {
            // The search view is open but has not delivered a query yet
            return
        }
        // This is read before listRoot is replaced, so refresh() runs only for the first root set.
        // Later updates just swap the root.
        val needRefresh = quotesListView.listRoot == null
        quotesListView.quotesData = data
        // Reusing the index across query changes means a new query only runs a search.
        if (adapter == null || forceUpdate) {
            adapter = KeywordSearch(
                requireContext(),
                currentQuotes!!.quotes,
                { quote -> bindQuoteItem(quote) }
            )
        }

        val rootItem = buildListRoot(
            adapter!!.search(query),
            items
        )
        quotesListView.listRoot = rootItem
        if (needRefresh) {
            quotesListView.refresh()
        }
    }

    fun bindSource(source: QuoteSource) {
        val currentSource = currentQuotes?.source
        // Quotes are parsed and sorted only on the first bind or for a different source. Binding
        // the same source again does nothing.
        if (currentQuotes == null || currentSource != source) {
            val quotes = source.getQuoteIds()
                .map { Quote.parse(it) }
            currentQuotes = QuotesList(
                source,
                quotes.sortedWith(
                    QuoteComparator(
                        (requireActivity().applicationContext as App)
                            .utils.favouriteAssets,
                    )
                )
            )
            // The callback runs only when a previous source existed, that is on a rebind. It then
            // forces the index to be rebuilt from the new quotes.
            currentSource?.apply {
                updateCallback?.invoke()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutResId, container, false).apply<View> {
            // The layout must contain a toolbar with this id, or this throws.
            val toolBar = findChildView<Toolbar>(R.id.toolbar)!!
            toolBar.title = title
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolBar)

            quotesListView = findChildView<QuotesListView>(R.id.quotesListView)!!
            // On API levels below 21, which lack view elevation, a shadow drawable is drawn as the
            // list's foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                quotesListView.foreground = ContextCompat.getDrawable(
                    requireContext(), R.drawable.actionbar_shadow
                )
            }

            // The host activity must implement ListCallback, or this cast throws.
            quotesListView.listListener = activity as ListCallback
            // Returning true marks the click handled. That happens only for quote rows, and only
            // when the app's isEnabled flag is set.
            quotesListView.onItemViewClick = {
                var result = false
                val item = it.item
                if (item is QuoteItem) {
                    if ((requireContext().applicationContext as App)
                            .utils.isEnabled
                    ) {
                        openDetailFragment(item)
                        result = true
                    }
                }
                result
            }

            // These locals hold the latest value from each observer. Each observer updates its own
            // value and passes along the other two, so updateList always sees the newest
            // combination.
            var quotesItems: List<WatchlistItem>? = null
            var queryString: String? = null
            var quotesData: Map<String, QuoteData>? = null

            quotesViewModel.items.observe(viewLifecycleOwner) {
                quotesItems = it
                updateList(it, quotesData, queryString)
            }
            quotesViewModel.itemsById.observe(viewLifecycleOwner) {
                quotesData = it
                updateList(quotesItems, it, queryString)
            }

            // The host must implement SearchHost. isSearching reads this field, so it has to be
            // set before updateList gets past its null checks.
            searchListenerActivity = (requireActivity() as SearchController.SearchHost).apply {
                searchController.observeQuery(viewLifecycleOwner) {
                    queryString = it
                    updateList(quotesItems, quotesData, it)
                }
            }

            // On the first call currentQuotes is null, so the quotes are built. The callback is
            // not invoked because there is no previous source.
            bindSource(source)
            // This is set after the initial bind so only later source changes trigger a forced
            // rebuild.
            updateCallback = {
                updateList(quotesItems, quotesData, queryString, true)
            }
        }
    }
}
