/*
 * Feeds the watchlist RecyclerView from a list of Item rows and handles drag reordering of quote
 * rows. setItems swaps in a new list and diffs it against the old one unless either list is null.
 * View types are ItemType ordinals, which are mapped back to ItemType when views are created.
 * During a drag, onItemMoved moves the row within the current list, and onMoveFinished turns the
 * already-moved list into renumbered WatchlistItem orders and hands them to the list listener.
 */
package com.sollenia.quotes.ui.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.list.item.Item
import com.sollenia.quotes.ui.list.item.ItemType
import com.sollenia.quotes.ui.list.item.QuoteItem
import com.sollenia.quotes.ui.list.view.DividerView
import com.sollenia.quotes.ui.list.view.GroupItemView
import com.sollenia.quotes.ui.list.view.HeaderView
import com.sollenia.quotes.ui.list.view.ItemView
import com.sollenia.quotes.ui.list.view.ItemViewQuote
import com.sollenia.quotes.ui.list.view.LoadingView
import com.sollenia.quotes.ui.list.view.MoreView
import java.util.Collections

class QuotesAdapter(context: Context, private val listView: QuotesListView) :
    RecyclerView.Adapter<QuotesAdapter.ItemViewHolder>(), QuoteDragCallback.DragListener {
    companion object {
        /**
         * Expects items already in their post-move order, with the moved row at toPosition; every
         * row between the two positions must be a QuoteItem with a non-null quote. Example: orders
         * A0 B1 C2 with A moved from 0 to 2 gives B C A; A takes C's order 2, then B and C drop to
         * 0 and 1.
         */
        fun computeReorder(items: List<Item>, fromPosition: Int, toPosition: Int): List<WatchlistItem> =
            mutableListOf<WatchlistItem>().also { updateItems ->
                val item = items[toPosition] as QuoteItem
                val group = item.quote!!
                if (fromPosition < toPosition) {
                    val prevGroup = (items[toPosition - 1] as QuoteItem).quote!!
                    // Read before the loop below decrements that neighbour, so the moved item gets
                    // the neighbour's order from before the shift.
                    group.order = prevGroup.order
                    updateItems.add(item.quote!!)
                    for (i in fromPosition until toPosition) {
                        val cur = items[i] as QuoteItem
                        cur.quote!!.order -= 1
                        updateItems.add(cur.quote!!)
                    }
                } else {
                    // When moving up, the row now below the moved one held the target order, and
                    // the loop raises the rows it jumped over, which now sit from toPosition + 1
                    // to fromPosition.
                    val nextGroup = (items[toPosition + 1] as QuoteItem).quote!!
                    group.order = nextGroup.order
                    updateItems.add(item.quote!!)
                    for (i in fromPosition downTo toPosition + 1) {
                        val cur = items[i] as QuoteItem
                        cur.quote!!.order += 1
                        updateItems.add(cur.quote!!)
                    }
                }
            }
    }

    private var items: List<Item>? = null
    private val formatter = SourceCache(context)
    private val clickListener = View.OnClickListener { view ->
        if (view is ItemView) {
            listView.onItemClick(view)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val view = holder.itemView as ItemView
        view.bind(position, items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(createItemView(parent.context, ItemType.values()[viewType])
            .also {
                it.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only views that report themselves clickable get the shared listener, which
                // forwards ItemView clicks to the list view.
                if (it.isClickable) {
                    it.setOnClickListener(clickListener)
                }
            })

    private fun createItemView(context: Context, type: ItemType): ItemView = when (type) {
        ItemType.HEADER -> HeaderView(context)
        ItemType.DIVIDER -> DividerView(context)
        ItemType.MORE -> MoreView(context)
        ItemType.LOADING -> LoadingView(context)
        ItemType.QUOTE_GROUP -> GroupItemView(context)
        // Quote rows need the list listener when they are created, so this throws if the list view
        // has none yet.
        ItemType.QUOTE -> ItemViewQuote(context, formatter, listView.listListener!!)
        else -> throw Exception("unknown item type: $type")
    }

    override fun getItemCount() = items?.size ?: 0

    private val listListener get() = listView.listListener

    /**
     * onCreateViewHolder turns this ordinal back into an ItemType, so the two mappings must stay
     * in step.
     */
    override fun getItemViewType(position: Int) = items!![position].type.ordinal

    fun getItems(): List<Item>? = items

    fun setItems(items: List<Item>?) {
        // With a null on either side there is nothing to diff against, so the whole list is
        // redrawn.
        if (this.items == null || items == null) {
            notifyDataSetChanged()
        } else {
            DiffUtil.calculateDiff(ItemDiffCallback(this.items!!, items)).dispatchUpdatesTo(this)
        }
        this.items = items
    }

    /**
     * Only QuoteItems that carry a quote can be dragged, and every other row stays fixed.
     */
    override fun isMovable(position: Int): Boolean {
        val item = items!![position]
        return item is QuoteItem && item.hasQuote()
    }

    override fun onMoveFinished(fromPosition: Int, toPosition: Int) {
        // Runs once the drag ends, after onItemMoved has already moved the rows, so toPosition
        // holds the dragged item.
        val groupItem = items!![toPosition] as QuoteItem
        val quoteId = groupItem.entry.id
        listListener!!.onWatchlistReordered(
            computeReorder(items!!, fromPosition, toPosition),
            quoteId
        )
    }

    /**
     * Adjacent swaps carry the row one step at a time and keep the rows in between in order; the
     * list passed to setItems must allow its elements to be replaced.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        val items = items!!
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    class ItemDiffCallback(
        private val oldItems: List<Item>,
        private val newItems: List<Item>
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            newItems[newItemPosition].isSameItem(oldItems[oldItemPosition])

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            !newItems[newItemPosition].isContentChanged(oldItems[oldItemPosition])

        override fun getOldListSize() = oldItems.size
        override fun getNewListSize() = newItems.size
    }

    class ItemViewHolder(view: ItemView) : RecyclerView.ViewHolder(view)
}
