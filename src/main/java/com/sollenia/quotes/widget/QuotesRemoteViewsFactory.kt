/*
 * Supplies the rows of a home-screen collection widget from the watchlist and the stored quotes.
 * onDataSetChanged builds a complete State snapshot and leaves it in pendingState. getCount moves
 * that snapshot into currentState under the same lock, and getViewAt then renders each row from
 * currentState. When the change or percentage columns are enabled, each value is paired with a
 * placeholder view that takes up space but is never drawn, so the column width follows the widest
 * value. Colours are read lazily from resources once, while the text scale is read again on every
 * render.
 */
package com.sollenia.quotes.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.widgets.QuoteItem
import com.sollenia.quotes.util.LogTag
import org.jetbrains.anko.withAlpha

class QuotesRemoteViewsFactory(val context: Context) : RemoteViewsService.RemoteViewsFactory {
    companion object {
        private val LOG = LogTag(QuotesRemoteViewsFactory::class.java)
    }

    /**
     * Immutable snapshot of the data. An item is null where a watchlist entry's formula could not
     * be evaluated, which keeps positions aligned with the watchlist. A placeholder is null when
     * its widget setting is off.
     */
    private data class State(
        val items: List<QuoteItem?>,
        val now: Long,
        val changePlaceholder: String?,
        val changePercentagePlaceholder: String?
    )

    /**
     * Orders entries by WatchlistItem.order. Because it casts both arguments, it can only sort
     * lists of WatchlistItem; any other element type throws ClassCastException.
     */
    private class KeyComparator<T> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            return compareValues((lhs as WatchlistItem).order, (rhs as WatchlistItem).order)
        }
    }

    private val primaryColor : Int by lazy { getColorCompat(R.color.widget_primary) }
    private val secondaryColor : Int by lazy { getColorCompat(R.color.widget_secondary) }
    private val changeUpColor : Int by lazy { getColorCompat(R.color.widget_change_up) }
    private val changeDownColor : Int by lazy { getColorCompat(R.color.widget_change_down) }
    private val changeDefaultColor : Int by lazy { getColorCompat(R.color.widget_change_def) }
    private val formatter : SourceCache by lazy { SourceCache(context) }
    /**
     * onDataSetChanged writes pendingState, and getCount hands it over to currentState; both steps
     * hold the lock on this. currentState changes nowhere else.
     */
    private var pendingState: State? = null
    private var currentState: State? = null

    private fun getColorCompat(id: Int): Int {
        return ContextCompat.getColor(context, id)
    }

    /**
     * Each size step multiplies the text size by 1.12. For example, 0 steps gives 1.0, 2 steps
     * give 1.2544 and -1 step gives about 0.893. The setting is read on every access, so a change
     * shows at the next render.
     */
    private val textScale: Double
        get() {
            val steps = (context.applicationContext as App).utils.widgetTextSize
            return Math.pow(1.12, steps.toDouble())
        }

    private fun hideViews(views: RemoteViews, primaryId: Int, secondaryId: Int) {
        views.setViewVisibility(primaryId, View.GONE)
        views.setViewVisibility(secondaryId, View.GONE)
    }

    /**
     * Reads the whole watchlist and the whole quotes table. Quotes are keyed by symbol, so for a
     * duplicate symbol toMap keeps the last one. A single timestamp is shared by all items so that
     * freshness is judged against the same moment.
     */
    private fun buildState(): State {
        val watchlist = (context.applicationContext as App).database.watchlistDao.all.sortedWith(KeyComparator())

        val quoteData = (context.applicationContext as App).database.quoteDao.quotes.map{ it.symbol to it }.toMap()
        val systemNow = System.currentTimeMillis()

        val items = watchlist.map {
            val data = it.quote.formula.evaluateQuote(quoteData)
            if (data == null) {
                null
            } else {
                QuoteItem(formatter, it.quote, data, it, systemNow)
            }
        }.toList()

        // Placeholders are computed over all items, so every row gets the same column width.
        val changePlaceholder = if ((context.applicationContext as App).utils.widgetChangeEnabled) buildChangePlaceholder(items) else null
        val percentagePlaceholder = if ((context.applicationContext as App).utils.widgetChangePercentageEnabled) buildPercentagePlaceholder(items) else null
        return State(items, systemNow, changePlaceholder, percentagePlaceholder)
    }

    override fun onCreate() { }

    /**
     * The database work runs outside the lock, so getCount is never blocked by it; only the
     * assignment is guarded. If this runs twice before getCount, the later snapshot wins.
     */
    override fun onDataSetChanged() {
        val state = buildState()
        synchronized(this) {
            pendingState = state
        }
    }

    private fun showChangeViews(
        views: RemoteViews,
        primaryValueId: Int,
        primaryValue: String?,
        secondaryValueId: Int,
        secondaryValue: String,
        color: Int) {
        // The secondary view is INVISIBLE rather than GONE, so it keeps its layout space and its
        // placeholder text sets the column's width while only the primary value shows.
        views.setViewVisibility(R.id.changeContainer, View.VISIBLE)
        views.setViewVisibility(primaryValueId, View.VISIBLE)
        views.setViewVisibility(secondaryValueId, View.INVISIBLE)
        views.setTextViewText(primaryValueId, primaryValue)
        views.setTextViewText(secondaryValueId, secondaryValue)
        views.setTextColor(primaryValueId, color)

        val textScale = textScale
        WidgetUtils.setTextSize(
            views,
            primaryValueId,
            WidgetUtils.getDimension(context, R.dimen.text_size_widget_primary),
            textScale
        )
        WidgetUtils.setTextSize(
            views,
            secondaryValueId,
            WidgetUtils.getDimension(context, R.dimen.text_size_widget_primary),
            textScale
        )
    }

    private fun setDetailsHidden(views: RemoteViews, isHidden: Boolean) {
        val visibility = if (isHidden) View.GONE else View.VISIBLE
        views.setViewVisibility(R.id.valueTextView, visibility)
        views.setViewVisibility(R.id.changeContainer, visibility)
    }

    override fun onDestroy() { }

    /**
     * Swapping snapshots here means getViewAt reads the same snapshot whose size was last
     * reported.
     */
    override fun getCount(): Int {
        synchronized(this) {
            val pendingState = pendingState
            if (pendingState != null) {
                currentState = pendingState
                this.pendingState = null
            }

            return currentState?.items?.size ?: 0
        }
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // currentState is read without the lock. An out-of-range position or an unevaluated (null)
        // item returns null.
        val state = currentState
        if (state == null || state.items.size <= position) {
            return null
        }

        val item = state.items[position] ?: return null

        val views = RemoteViews(context.packageName, R.layout.widget_item)

        setDetailsHidden(views, false)

        // Rows that are not fresh are drawn in secondaryColor.
        val color = if (item.isFresh) primaryColor else secondaryColor
        views.setTextColor(R.id.titleTextView, color)
        views.setTextColor(R.id.valueTextView, color)

        views.setTextViewText(R.id.titleTextView, item.title)
        views.setTextViewText(R.id.valueTextView, item.formatTotal())

        val textScale = textScale
        WidgetUtils.setTextSize(
            views,
            R.id.titleTextView,
            WidgetUtils.getDimension(context, R.dimen.text_size_widget_primary),
            textScale
        )
        WidgetUtils.setTextSize(
            views,
            R.id.valueTextView,
            WidgetUtils.getDimension(context, R.dimen.text_size_widget_primary),
            textScale
        )

        val showChange = state.changePlaceholder != null
        val showPercent = state.changePercentagePlaceholder != null

        // The suffixes keep the value and its placeholder equal in length. With both columns on,
        // the change shows e.g. "+1.23 /" over "|+0.00 /". With only percentage on, the
        // placeholder becomes "+0.0%|".
        if (showChange) {
            val suffix = if (showPercent) " /" else ""
            showChangeViews(
                views,
                R.id.changeTextView,
                item.formatDifference() + suffix,
                R.id.changePlaceholderTextView,
                state.changePlaceholder + suffix,
                getItemColor(item)
            )
        } else {
            hideViews(views, R.id.changeTextView, R.id.changePlaceholderTextView)
        }

        if (showPercent) {
            val suffix = if (showChange) "" else "|"
            showChangeViews(
                views,
                R.id.changePercentageTextView,
                item.formatPercent(),
                R.id.changePercentagePlaceholder,
                state.changePercentagePlaceholder + suffix,
                getItemColor(item)
            )
        } else {
            hideViews(views, R.id.changePercentageTextView, R.id.changePercentagePlaceholder)
        }

        // Neither showChangeViews call ran, but setDetailsHidden(false) made the container
        // visible, so it has to be hidden here.
        if (!showChange && !showPercent) {
            views.setViewVisibility(R.id.changeContainer, View.GONE)
        }
        // An empty fill-in intent adds no per-row data to the click.
        views.setOnClickFillInIntent(R.id.itemRoot, Intent())

        return views
    }

    /**
     * The hue comes from the item's state (up, down or default). Rows that are not fresh keep that
     * hue but take the alpha of secondaryColor, so they match the other stale text in the row.
     */
    private fun getItemColor(item: QuoteItem): Int {
        // Fresh quotes use full alpha 0xFF. Other rows take the alpha channel of the secondary color.
        val alpha = if (item.isFresh) 0xFF else Color.alpha(secondaryColor)
        return item.pickByState(
                changeUpColor,
                changeDownColor,
                changeDefaultColor
            ).withAlpha(
            alpha
        )
    }

    override fun getLoadingView(): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_item)
        setDetailsHidden(views, true)
        views.setTextViewText(R.id.titleTextView, context.getString(R.string.widget_item_loading))
        views.setTextColor(R.id.titleTextView, primaryColor.withAlpha(47))
        views.setOnClickFillInIntent(R.id.itemRoot, Intent())
        return views
    }

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are just positions, so they do not survive a change of snapshot, which is consistent
     * with hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false

    // A wider placeholder is used when any value is longer than five characters
    private fun buildChangePlaceholder(items: List<QuoteItem?>): String {
        // Null items count as length 0. A single difference such as "+12.34" (6 characters)
        // switches every row to "|+0.0000".
        val wideItem = items.firstOrNull { (it?.formatDifference()?.length ?: 0) > 5 }
        return if (wideItem != null) "|+0.0000" else "|+0.00"
    }

    // A wider placeholder is used when any value is longer than five characters
    private fun buildPercentagePlaceholder(items: List<QuoteItem?>): String {
        // For example, "-12.5%" has 6 characters, so every row gets "+00.0%".
        val wideItem = items.firstOrNull { (it?.formatPercent()?.length ?: 0) > 5 }
        return if (wideItem != null) "+00.0%" else "+0.0%"
    }
}
