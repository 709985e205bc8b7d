/*
 * Shows a tree list of the user's watchlist followed by market groups, fed by a WatchlistViewModel
 * shared with the hosting activity, plus a sync button and a sync-status subtitle. Two LiveData
 * observers each store their latest value in a local variable and call applyData with both values.
 * applyData either asks the view model to load the watchlist or fetch missing quotes, or rebuilds
 * the tree. Tapping a group or quote replaces this fragment with a back-stack entry, using an
 * Explode transition centred on the tapped row. That row's transition name is saved across state
 * restore so the return animation can still find its epicenter.
 */
package com.sollenia.quotes.ui

import android.animation.ObjectAnimator
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.RotateDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.Explode
import androidx.transition.Fade
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.Currency
import com.sollenia.quotes.source.SourceRegistry
import com.sollenia.quotes.ui.list.ListCallback
import com.sollenia.quotes.ui.list.QuotesListView
import com.sollenia.quotes.ui.list.WatchlistViewModel
import com.sollenia.quotes.ui.list.item.DividerItem
import com.sollenia.quotes.ui.list.item.GroupItem
import com.sollenia.quotes.ui.list.item.HeaderItem
import com.sollenia.quotes.ui.list.item.ItemType
import com.sollenia.quotes.ui.list.item.QuoteGroupItem
import com.sollenia.quotes.ui.list.item.QuoteItem
import com.sollenia.quotes.ui.widgets.SyncTimeFormatter
import com.sollenia.quotes.ui.widgets.findChildView
import com.sollenia.quotes.util.AsyncUtils
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import org.jetbrains.anko.childrenRecursiveSequence

class MainFragment : Fragment() {
  companion object {
    private val LOG = LogTag(MainFragment::class.java)

    fun newInstance(): MainFragment {
      return MainFragment()
    }
  }

  private lateinit var quotesListView: QuotesListView
  private lateinit var fab: FloatingActionButton

  /**
   * Scoped to the activity, so every fragment of the same activity gets the same view model
   * instance.
   */
  private val viewModel by lazy {
    ViewModelProvider(requireActivity()).get(WatchlistViewModel::class.java)
  }

  private val syncIconDrawable: RotateDrawable by lazy {
    ContextCompat.getDrawable(requireContext(), R.drawable.ic_sync_rotatable) as RotateDrawable
  }

  private val syncHelper: AnalyticsEvents by lazy {
    AnalyticsEvents(requireContext())
  }

  /**
   * Animates the RotateDrawable level from 0 to 10000, its full rotation range, once per second,
   * repeating until the sync-state observer calls end().
   */
  private val spinAnimator: ObjectAnimator by lazy {
    ObjectAnimator.ofInt(syncIconDrawable, "level", 0, 10000).apply {
      duration = 1000L
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ObjectAnimator.RESTART
    }
  }
  
  private val app: App
    get() = requireContext().applicationContext as App

  /**
   * Builds a new tree on every call: a watchlist header, the watchlist group with a trailing
   * divider, an all-markets header, then the currency, commodity, crypto and debug-only groups.
   */
  private fun buildListRoot(watchlist: List<WatchlistItem>): GroupItem {
    val root = GroupItem("root", ItemType.NONE)
    root.setComplete(true)
    root.setExpanded(true)

    // Watchlist
    root.addChild(HeaderItem(R.string.list_header_watchlist))
    val watchlistGroup = GroupItem("watchlist", ItemType.NONE)
    watchlistGroup.setComplete(true)
    watchlistGroup.setExpanded(true)
    // sortedWith is stable, so entries with equal order keep the order they arrived in.
    for (e in watchlist.sortedWith(QuoteComparator)) {
      val q = QuoteItem(e.quote, e)
      q.isFavorite = true
      watchlistGroup.addChild(q)
    }
    watchlistGroup.addChild(DividerItem())
    root.addChild(watchlistGroup)

    // All markets
    root.addChild(HeaderItem(R.string.list_header_all))
    // The flag only moves ecb; when it is true the currency children are forex, moex, cbr, ecb,
    // otherwise forex, ecb, moex, cbr.
    val prioritizeRuBoolean = resources.getBoolean(R.bool.PRIORITIZE_RU_SOURCES)
    val fxGroup = QuoteGroupItem("fx_", R.string.CURRENCIES_GROUP_TITLE, R.drawable.group_currencies)
    // Passes an explicit title and icon, which take the place of the source's own name and icon.
    GroupAdder.addGroup(fxGroup, "fx_" + Currency.USD, R.string.FOREX_GROUP_TITLE, R.drawable.group_forex)
    if (!prioritizeRuBoolean) GroupAdder.addGroup(fxGroup, "ecb")
    GroupAdder.addGroup(fxGroup, "moex")
    GroupAdder.addGroup(fxGroup, "cbr")
    if (prioritizeRuBoolean) GroupAdder.addGroup(fxGroup, "ecb")
    root.addChild(fxGroup)

    val commoGroup = QuoteGroupItem("commo_", R.string.COMMO_GROUP_TITLE, R.drawable.group_commodities)
    GroupAdder.addGroup(commoGroup, "commo_enrg")
    GroupAdder.addGroup(commoGroup, "commo_mtl")
    if (app.installInfo.isDebuggable) {
      GroupAdder.addGroup(commoGroup, "commo_agct")
    }
    root.addChild(commoGroup)

    // Added straight under root, so crypto is a top-level group with the source's own icon.
    GroupAdder.addGroup(root, "crypto", R.string.CRYPTO_GROUP_TITLE)

    if (app.installInfo.isDebuggable) {
      GroupAdder.addGroup(root, "fake")
    }

    return root
  }

  /**
   * Each observer passes the other stream's last value, so nothing happens until both streams have
   * emitted at least once.
   */
  private fun applyData(items: List<WatchlistItem>?, quotes: Map<String, QuoteData>?) {
    if (items == null || quotes == null) {
      return
    }

    // The flag is set before loadWatchlist, so a later empty watchlist does not trigger another
    // load; this call builds nothing.
    if (items.isEmpty() && !app.installInfo.isWatchlistInitialized) {
      app.installInfo.isWatchlistInitialized = true
      viewModel.loadWatchlist()
      return
    }

    val quoteIds = items.map { it.quote }
    val missingIds = AsyncUtils.toIdSet(quoteIds).filterNot(quotes::containsKey)

    // While any id is missing, the view keeps its previous data and tree; only a call whose map
    // holds every id rebuilds it.
    if (missingIds.isNotEmpty()) {
      viewModel.fetchQuotes(missingIds)
      return
    }

    // Read before listRoot is assigned, so refresh() runs only the first time a root is set on
    // this view.
    val empty = quotesListView.listRoot == null
    quotesListView.quotesData = quotes
    quotesListView.listRoot = buildListRoot(items)

    if (empty) quotesListView.refresh()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Only the key string is saved; onCreate builds a fresh EpicenterTransition from it, which
    // finds its rect lazily once the transition runs.
    val epicenter = reenterTransition as? EpicenterTransition
    epicenter?.let {
      outState.putString("reenterEpicenter", epicenter.epicenterKey)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    savedInstanceState?.getString("reenterEpicenter")?.let {
      reenterTransition = EpicenterTransition(it)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_main, container, false)

    val toolbar = view.findChildView<Toolbar>(R.id.toolbar)!!
    (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)

    quotesListView = view.findChildView<QuotesListView>(R.id.quotesListView)!!
    // Before Lollipop there is no elevation shadow, so a foreground drawable on the list stands in
    // for the app bar shadow.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      val appBarLayout = view.findChildView<AppBarLayout>(R.id.appBarLayout)!!
      appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
          // True when the bar is collapsed to exactly the toolbar height, e.g. height 200, toolbar
          // 56 and offset -144; the shadow is added only then and removed otherwise.
          val start = appBarLayout.height + verticalOffset == toolbar.height
          if (quotesListView.foreground == null) {
            if (!start) return

            quotesListView.foreground = ContextCompat.getDrawable(requireContext(), R.drawable.actionbar_shadow)
          } else {
            if (start) return

            quotesListView.foreground = null
          }
        }
      })
    }
    // The cast throws if the hosting activity does not implement ListCallback.
    quotesListView.listListener = activity as ListCallback
    // Scrolling down (dy > 0) hides the FAB and scrolling up shows it; the isShown checks skip
    // calls that would change nothing.
    quotesListView.addRecyclerListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 && fab.isShown) {
          fab.hide()
        } else if (dy < 0 && !fab.isShown) {
          fab.show()
        }
      }
    })
    // Returns true only when a fragment was opened; groups that have children, quotes in
    // non-debuggable installs and any other item return false.
    quotesListView.onItemViewClick = setOnItemViewClick@{ view ->
      var f: Fragment
      val item = view.item
      if (item is QuoteGroupItem) {
        if (item.hasChildren()) return@setOnItemViewClick false

        // Any childless group whose id starts with fx_ opens the first favourite asset, whatever
        // its own source is.
        if (item.id.startsWith("fx_")) {
          f = SourceQuotesFragment.create(app.utils.favouriteAssets.first())
        } else {
          val source = SourceRegistry.getSource(item.id)
          val titleRes = item.titleRes
          f = SourceFragment.newInstance(source.sourceId, titleRes)
        }
      } else if (item is QuoteItem) {
        if (!app.installInfo.isDebuggable) return@setOnItemViewClick false

        f = DetailsFragment.newInstance(item.entry)
      } else {
        return@setOnItemViewClick false
      }
      val tr = parentFragmentManager.beginTransaction()
      // The !! throws if the tapped view has no transition name; that name is the epicenter key
      // for both exit and reenter.
      val epicenterKey = ViewCompat.getTransitionName(view)!!
      exitTransition = EpicenterTransition(epicenterKey)
      reenterTransition = EpicenterTransition(epicenterKey)
      val transition = Fade()
      // The new fragment fades in over half the Explode duration, e.g. 200 ms if the medium
      // animation time is 400 ms.
      transition.setDuration((exitTransition as Transition).getDuration() / 2)
      f.enterTransition = transition
      f.sharedElementEnterTransition = Fade()
      tr.replace(R.id.fragmentContainer, f)
      tr.addToBackStack(null)
      tr.commit()
      true
    }

    // Captured by both observer lambdas and created again with each new view, so stale values from
    // an earlier view are not reused.
    var lastItems: List<WatchlistItem>? = null
    var lastQuotes: Map<String, QuoteData>? = null
    viewModel.items.observe(viewLifecycleOwner, { items ->
      lastItems = items
      applyData(items, lastQuotes)
    })
    viewModel.itemsById.observe(viewLifecycleOwner, { quotesById ->
      lastQuotes = quotesById
      applyData(lastItems, quotesById)
    })

    fab = view.findChildView<FloatingActionButton>(R.id.fab)!!
    fab.setImageDrawable(syncIconDrawable)
    // The button is disabled at once to block repeat taps; the sync-state observer enables it
    // again when a state that is not running arrives.
    fab.setOnClickListener {
      fab.setEnabled(false)
      syncHelper.logManualSync("main_activity",
          app.syncManager.checkOverdue { })
      app.syncManager.sync(true, "user")
    }

    val toolbarLayout = view.findChildView<SubtitleCollapsingToolbarLayout>(R.id.toolbarLayout)!!
    viewModel.syncState.observe(viewLifecycleOwner, { syncStatus ->
      if (syncStatus!!.isRunning) {
        spinAnimator.start()
        fab.isEnabled = false

        toolbarLayout.subtitle = getString(R.string.sync_status_in_progress)
      } else {
        // end() sets the level to its final value of 10000 and stops the repeat.
        spinAnimator.end()
        fab.isEnabled = true

        val lastSuccessTime = syncStatus.lastSuccessTime
        if (lastSuccessTime != null) {
          val timeString = SyncTimeFormatter.formatSyncTime(requireContext(), lastSuccessTime, true)
          toolbarLayout.subtitle = getString(R.string.sync_status_sync, timeString)
        } else {
          toolbarLayout.subtitle = null
        }
      }
    })

    return view
  }

  private object QuoteComparator : Comparator<WatchlistItem> {
    override fun compare(a: WatchlistItem, b: WatchlistItem): Int {
      return compareValues(a.order, b.order)
    }

  }

  private object GroupAdder {

    /**
     * If title or icon is null, the source's own getNameRes and getIconRes values are used
     * instead.
     */
    fun addGroup(group: GroupItem, sourceId: String, @StringRes title: Int? = null, @DrawableRes icon: Int? = null) {
      // The child takes its id from source.getSourceId(), not from the sourceId argument.
      val source = SourceRegistry.getSource(sourceId)
      group.addChild(QuoteGroupItem(source.getSourceId(), title ?: source.getNameRes(), icon ?: source.getIconRes()))
    }
  }

  /**
   * An Explode centred on the bottom edge of the list descendant whose transition name matches the
   * key. It falls back to the whole list view when no such row is found, for example after the row
   * was recycled. The rect is computed on the first request and then reused.
   */
  private inner class EpicenterTransition(val epicenterKey: String) : Explode() {

    val epicenterRect by lazy {
      val epicenterView: View
      val listEpicenter = quotesListView.childrenRecursiveSequence().find {
        ViewCompat.getTransitionName(it) == epicenterKey
      }
      if (listEpicenter != null) {
        epicenterView = listEpicenter
      } else {
        epicenterView = quotesListView
      }

      val rect = Rect()
      val offset = Point()
      // Gives the visible rect and the view's global origin; offsetTo moves the rect to that
      // origin and keeps the visible width and height.
      epicenterView.getGlobalVisibleRect(rect, offset)
      rect.offsetTo(offset.x, offset.y)

      // use the bottom edge of the view as the epicenter
      rect.top = rect.bottom
      rect
    }

    init {
      // Uses the platform's medium animation time; the fade in the click handler is derived from
      // this value.
      duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
      // A null interpolator means the transition sets no interpolator of its own on the animators
      // it creates.
      interpolator = null

      epicenterCallback = object : Transition.EpicenterCallback() {
        override fun onGetEpicenter(transition: Transition): Rect? {
          return epicenterRect
        }
      }
    }
  }
}
