/*
 * Shows a searchable list of currencies, lets the user pick one, and passes the picked code back
 * to the calling activity through the result Intent. onCreate sets up the toolbar, the
 * RecyclerView with its Adapter, a search coach mark and the SearchController. Each query change
 * is handled by populateList, which builds a KeywordSearch over the ForexSource currencies once
 * and reuses it. When the query is empty, it also adds a recommended section at the top. The
 * Adapter draws asset rows, headers and spacers, or one placeholder row when the list is empty.
 * Tapping an asset row calls onItemClick, which writes the result and finishes after a short
 * delay.
 */
package com.sollenia.quotes.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.R
import com.sollenia.quotes.source.Currency
import com.sollenia.quotes.source.ForexSource
import com.sollenia.quotes.ui.coachMarks.BubbleCoachMark
import com.sollenia.quotes.ui.list.view.DividerView
import com.sollenia.quotes.ui.views.ItemViewAsset
import com.sollenia.quotes.ui.widgets.KeywordSearch
import com.sollenia.quotes.ui.widgets.findActivityView
import com.sollenia.quotes.ui.widgets.lazyChildView
import com.sollenia.quotes.util.LogTag
import kotlin.math.roundToInt

class AssetSelectionActivity : AppCompatActivity(), SearchController.SearchHost {

    /**
     * Created at construction time with this activity as the host, so it already exists before
     * onCreate configures it.
     */
    override val searchController: SearchController = SearchController(this)

    private lateinit var assetsListView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_asset_selection)

        val rootView = window.decorView.rootView as ViewGroup

        val toolbar = findActivityView<Toolbar>(R.id.toolbar)!!
        toolbar.title = getString(R.string.asset_selection_fragment_title)
        setSupportActionBar(toolbar)

        // Codes the caller marks as already selected. If the extra is missing, the array is empty
        // and no row is shown as selected.
        val codesString = intent.getStringArrayExtra("selectedAssets") ?: arrayOf()

        val assetsListView = findActivityView<RecyclerView>(R.id.assetsListView)!!
        assetsListView.layoutManager = LinearLayoutManager(this)

        val adapter = Adapter(codesString)
        // Runs 100 ms after the tap, posted on the root view. A null or empty code finishes the
        // activity without calling setResult again, so the earlier RESULT_FIRST_USER stays in
        // place.
        adapter.onItemClick = { codeName ->
            rootView.postDelayed({
                if (!codeName.isNullOrEmpty()) {
                    // Gives the caller's position back unchanged, or 0 if the caller sent none.
                    val index = intent.getIntExtra(ACTIVITY_ASSET_POSITION, 0)

                    val resultData = Intent()
                    resultData.putExtra("referenceAssetCode", codeName)
                    resultData.putExtra(ACTIVITY_ASSET_POSITION, index)
                    setResult(Activity.RESULT_CANCELED, resultData)
                }
                finish()
            }, 100)
        }
        assetsListView.adapter = adapter
        // Stored in the field because populateList reads the adapter from it. This must happen
        // before the populateList(null) call further down.
        this@AssetSelectionActivity.assetsListView = assetsListView

        // Adds shadow under toolbar on older versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val assetsListViewContainer = findActivityView<FrameLayout>(R.id.assetsListViewContainer)!!
            assetsListViewContainer.foreground = ContextCompat.getDrawable(this, R.drawable.actionbar_shadow)
        }

        // Set up search

        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        // The first child of the content view acts as the coach mark's anchor. The !! throws if
        // the content view or that child is missing.
        val anchor = contentView?.getChildAt(0)!!

        val coachMark = BubbleCoachMark.Builder(
                contentKey = "search",
                context = this,
                anchor = anchor,
                preferredAnchorId = R.id.action_search,
                message = getString(R.string.coach_mark_search_message))
                .apply {
                    setDismissOnDetach(false)
                    setTimeout(0)
                }
                .build()

        // The bubble appears 1500 ms after this call. Expanding the search dismisses it.
        coachMark.show(delay = 1500L)

        var lastQuery: String? = null

        searchController.apply {
            // Collapsing the search view closes the whole activity rather than going back to an
            // unfiltered list.
            onCollapse = {
                finish()
            }
            onExpand = {
                coachMark.dismiss(false)
            }
            searchHint = getString(R.string.search_hint_currency)
            observeQuery(this@AssetSelectionActivity) { query ->
                lastQuery = query
                populateList(query)
            }
            // Resubmits the query that onSaveInstanceState stored, so the search text survives
            // recreation.
            if (savedInstanceState != null) {
                this.submitQuery(savedInstanceState.getString(INSTANCE_STATE_SEARCH_QUERY))
            }
        }

        // Populate list

        populateList(null)

        // Default result that stays in effect until a valid code is picked.
        setResult(Activity.RESULT_FIRST_USER)
    }

    /**
     * Built on the first populateList call, then reused for every later query.
     */
    private var filterableItems: KeywordSearch<ItemAsset>? = null

    private fun populateList(query: String?) {
        // While search is expanded, a null query leaves the current list unchanged instead of
        // resetting it.
        if (searchController.isExpanded && query == null) {
            return
        }

        var filterableItems: KeywordSearch<ItemAsset>? = this.filterableItems

        if (filterableItems == null) {

            val all = ForexSource.getCurrencies()
                .map<Currency, ItemAsset> { asset -> ItemAsset(id = asset.id, asset = asset) }

            filterableItems = KeywordSearch(this, all) { item ->
                KeywordSearch.ItemKeywords(
                        item.asset.code,
                        item.asset.nameRes
                )
            }

            this.filterableItems = filterableItems
        }

        val adapter = assetsListView.adapter as Adapter

        val recommendedCode = intent.getStringExtra("recommendedCurrency")
        // The recommended section appears only when the query is null or empty, so filtered
        // results show without it.
        val recommendedAsset: Currency? = if (recommendedCode != null && (query == null || query.isEmpty())) {
            Currency.valueOf(recommendedCode)
        } else {
            null
        }

        var items: List<Item> = filterableItems.search(query)

        // With a recommended code and 3 search results, the list becomes a header, the recommended
        // row, a spacer, a second header and the 3 results, which is 7 items.
        if (recommendedAsset != null) {
            val withAddition = mutableListOf<Item>()

            withAddition.add(ItemHeader(title = getString(R.string.list_header_recommended)))
            withAddition.add(ItemAsset(id = recommendedAsset.id, asset = recommendedAsset))
            withAddition.add(ItemSpacer())
            withAddition.add(ItemHeader(title = getString(R.string.list_header_other)))
            withAddition.addAll(items)

            items = withAddition
        }

        adapter.setItems(items)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_search, menu)

        val searchItem = menu.findItem(R.id.action_search)
        searchController.setupSearchItem(searchItem)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(INSTANCE_STATE_SEARCH_QUERY, searchController.queryText)
    }

    companion object {

        private val LOG = LogTag(AssetSelectionActivity::class.java)

    }

    /**
     * type selects the view type in the Adapter, and id is returned as the stable id.
     */
    abstract class Item(
            val type: Int,
            val id: Long
    )

    class ItemAsset(
            id: Long,
            val asset: Currency
    ) : Item(ITEM_TYPE_ASSET, id)

    /**
     * Headers and spacers have no identity of their own, so they use NO_ID.
     */
    class ItemHeader(
            val title: String
    ) : Item(ITEM_TYPE_HEADER, RecyclerView.NO_ID)

    class ItemSpacer()
        : Item(ITEM_TYPE_SPACER, RecyclerView.NO_ID)

    /**
     * Non-clickable section title row built from list_item_header.
     */
    class ItemViewHeader(context: Context) : FrameLayout(context) {

        private val textView by lazyChildView<TextView>(R.id.textView)

        init {
            LayoutInflater.from(context).inflate(R.layout.list_item_header, this, true)

            isClickable = false
        }

        fun setHeaderText(header: String) {
            textView.text = header
        }

    }

    class EmptySearchView(context: Context) : FrameLayout(context) {

        init {
            val density = context.resources.displayMetrics.density

            // Fixed height of 80 dp converted to pixels, for example 160 px at density 2.0.
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (80 * density).roundToInt())

            val textView = TextView(context).apply {
                text = context.getString(R.string.asset_search_no_result)
                gravity = Gravity.CENTER
            }

            addView(textView)
        }

    }

    class Adapter(private val selectedAssetCodes: Array<String>) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * Called with the tapped row's code. It is invoked with !!, so it must be set before any
         * asset row view is created.
         */
        var onItemClick: ((String?) -> Unit)? = null

        class ViewHolder(group: ViewGroup) : RecyclerView.ViewHolder(group)

        private var items: List<Item> = listOf()

        init {
            /**
             * Item ids feed the RecyclerView's stable-id tracking through getItemId.
             */
            setHasStableIds(true)
        }

        fun setItems(items: List<Item>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // An empty list still reports one item, the placeholder that getItemViewType maps to
            // ITEM_TYPE_EMPTY.
            return 1.takeIf { items.isEmpty() } ?: items.size
        }

        override fun getItemId(position: Int): Long {
            // -2 is the placeholder's id and is used only while the list is empty.
            return (-2L).takeIf { items.isEmpty() } ?: items[position].id
        }

        override fun getItemViewType(position: Int): Int {
            return ITEM_TYPE_EMPTY.takeIf { items.isEmpty() } ?: items[position].type
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            val view: FrameLayout = when (viewType) {
                ITEM_TYPE_ASSET -> {
                    val view = ItemViewAsset(group.context)
                    // The click listener is attached only if the row reports itself clickable
                    // right after construction.
                    if (view.isClickable) {
                        view.setOnClickListener {
                            onItemClick!!.invoke(view.code)
                        }
                    }
                    view
                }
                ITEM_TYPE_HEADER -> {
                    val view = ItemViewHeader(group.context)
                    view
                }
                ITEM_TYPE_EMPTY -> {
                    EmptySearchView(group.context)
                }
                ITEM_TYPE_SPACER -> {
                    DividerView(group.context)
                }
                else -> throw Exception("unknown item type: $viewType")
            }

            return Adapter.ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Placeholder and spacer rows have no data to bind, so they fall through.
            when (holder.itemViewType) {
                ITEM_TYPE_ASSET -> {
                    // A row is shown as selected when its code is one of the codes passed in
                    // through selectedAssets.
                    val item = items[position] as ItemAsset
                    val asset = item.asset
                    (holder.itemView as ItemViewAsset).bind(asset, selectedAssetCodes.contains(asset.code))
                }

                ITEM_TYPE_HEADER -> {
                    val item = items[position] as ItemHeader
                    (holder.itemView as ItemViewHeader).setHeaderText(item.title)
                }
            }
        }

    }

}

/**
 * Extra keys: the first is shared with the calling activity, the second is used only for saved
 * instance state.
 */
private const val ACTIVITY_ASSET_POSITION = "assetPosition"
private const val INSTANCE_STATE_SEARCH_QUERY = "search_query"

/**
 * View types for the Adapter. ITEM_TYPE_EMPTY is never stored in an Item and comes only from
 * getItemViewType when the list is empty.
 */
private const val ITEM_TYPE_ASSET = 0
private const val ITEM_TYPE_HEADER = 1
private const val ITEM_TYPE_EMPTY = 2
private const val ITEM_TYPE_SPACER = 3
