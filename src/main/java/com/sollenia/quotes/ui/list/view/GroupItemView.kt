/*
 * Binds a quote group header row: the title and icon come from the item, and connector lines and a
 * divider show its place in the tree. Every bind works out the visibility of the lines and the
 * divider from the item's parent chain, children, expansion and selection, so a recycled view
 * keeps nothing from its previous item.
 */
package com.sollenia.quotes.ui.list.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sollenia.quotes.R
import com.sollenia.quotes.ui.list.item.Item
import com.sollenia.quotes.ui.list.item.QuoteGroupItem

class GroupItemView(context: Context) : ItemView(context, R.layout.list_item_quote_group) {

    private val groupImageView by lazy { findViewById<ImageView>(R.id.groupImageView)!! }
    private val titleTextView by lazy { findViewById<TextView>(R.id.titleTextView)!! }
    private val lineUpView by lazy { findViewById<View>(R.id.lineUpView)!! }
    private val lineDownView by lazy { findViewById<View>(R.id.lineDownView)!! }
    private val dividerView by lazy { findViewById<View>(R.id.dividerView)!! }


    init {
        isClickable = true
    }

    override fun bindItem(item: Item) {
        // Only a QuoteGroupItem can be bound; any other item type throws.
        if (item !is QuoteGroupItem) {
            throw Exception("bad item type: ${item::class.java.simpleName} (QuoteGroupItem expected)")
        }

        titleTextView.setText(item.titleRes)
        groupImageView.setImageResource(item.iconRes)

        // connector lines are hidden without a parent, or for a collapsed group whose parent
        // is complete and has no parent of its own or a complete one
        fun showElement(): Boolean {
            val parent = item.parent ?: return false
            val parParent = parent.parent

            if (parent.isComplete) {
                if ((parParent == null || parParent.isComplete) && !item.isExpanded) {
                    return false
                }
            }

            return true
        }

        val elem = showElement()

        // Example: an expanded group with children under an incomplete parent hides the upper line
        // and keeps the lower one unless it is selected.
        lineUpView.visibility = if (elem && !item.hasChildren()) View.VISIBLE else View.INVISIBLE
        lineDownView.visibility = if (elem && !item.isSelected) View.VISIBLE else View.INVISIBLE

        dividerView.visibility = if (!item.isExpanded && !item.isSelected) View.VISIBLE else View.INVISIBLE

        (dividerView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = if (item.parent is QuoteGroupItem)
            dividerView.context.resources.getDimensionPixelSize(R.dimen.item_view_divider_margin)
        else
            0

        // The margin is changed in place on the existing params, so a layout pass has to be
        // requested for it to take effect.
        dividerView.requestLayout()
    }
}
