/*
 * Shows one quote row: the icon, title, range, total, change and count come from a widget
 * QuoteItem model built at bind time, and connector lines and a divider place the row in the tree.
 * The menu button either opens a popup with rename and remove, for rows that have a quote, or
 * toggles the watchlist entry, and each choice goes to the ListCallback by entry id. setIsDragging
 * animates padding and elevation to raise or lower the row. bindItem calls it to reset a recycled
 * view, and the drag callback calls it when a drag starts and when it ends.
 */
package com.sollenia.quotes.ui.list.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.list.ListCallback
import com.sollenia.quotes.ui.list.item.Item
import com.sollenia.quotes.ui.list.item.QuoteItem

/**
 * The extra constructor arguments rule out inflation from XML, which this lint check warns about.
 */
@SuppressLint("ViewConstructor")
class ItemViewQuote(
    context: Context,
    private val prefs: SourceCache,
    private val actions: ListCallback
) : ItemView(context, R.layout.list_item_quote) {

    private val assetImageView by lazy { findViewById<ImageView>(R.id.assetImageView)!! }
    private val titleTextView by lazy { findViewById<TextView>(R.id.titleTextView)!! }
    private val valueTextView by lazy { findViewById<TextView>(R.id.valueTextView)!! }
    private val changeTextView by lazy { findViewById<TextView>(R.id.changeTextView)!! }
    private val descTextView by lazy { findViewById<TextView>(R.id.descTextView)!! }
    private val statusTextView by lazy { findViewById<TextView>(R.id.statusTextView)!! }
    private val menuButton by lazy { findViewById<ImageView>(R.id.menuButton)!! }
    private val lineUpView by lazy { findViewById<View>(R.id.lineUpView)!! }
    private val lineDownView by lazy { findViewById<View>(R.id.lineDownView)!! }
    private val dividerView by lazy { findViewById<View>(R.id.dividerView)!! }

    private val parentFrameLayout by lazy { findViewById<FrameLayout>(R.id.frameLayoutParent)!! }
    private val childrenFrameLayout by lazy { findViewById<FrameLayout>(R.id.frameLayoutChildren)!! }

    private val changeUpColor by lazy { ContextCompat.getColor(context, R.color.changeUp) }
    private val changeDownColor by lazy { ContextCompat.getColor(context, R.color.changeDown) }
    private val notChangedNotablyColor by lazy { ContextCompat.getColor(context, R.color.textSecondary) }

    /**
     * Pixels per dp, used to turn the 10 dp drag lift into pixels.
     */
    private val density = resources.displayMetrics.density
    /**
     * The platform's short animation time, used for the drag lift animation.
     */
    private val animDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    init {
        val app = context.applicationContext as App
        // Rows are clickable only when the app's debug tools are on.
        if (app.utils.isDebugToolsEnabled) {
            this.isClickable = true
        }
    }

    override fun bindItem(item: Item) {
        if (item !is QuoteItem) {
            throw Exception("bad item type: ${item::class.java.simpleName} (QuoteGroupItem expected)")
        }

        val entry = item.entry
        // A row without a category throws instead of binding.
        val category = item.category ?: throw Exception("data is null")
        val quote = item.quote

        val time = System.currentTimeMillis()
        // The model gets the clock at bind time, so whatever it derives from time stays fixed
        // until the row is bound again.
        val itemModel = com.sollenia.quotes.ui.widgets.QuoteItem(prefs, entry, category, quote, time)

        // Value and change are dimmed to 40% only for a row that has a quote and is not a
        // fresh one.
        val fade = if (itemModel.isFresh || !item.hasQuote()) 1f else 0.4f
        valueTextView.alpha = fade
        changeTextView.alpha = fade

        assetImageView.setImageDrawable(itemModel.drawable)
        titleTextView.text = itemModel.title
        descTextView.text = itemModel.formatRange()
        valueTextView.text = itemModel.formatTotal()

        changeTextView.text = context.getString(R.string.change, itemModel.formatDifference(), itemModel.formatPercent())
        // pickByState chooses among the three colours for up, down and not notably changed.
        changeTextView.setTextColor(itemModel.pickByState(changeUpColor, changeDownColor, notChangedNotablyColor))

        statusTextView.text = itemModel.formatCount()

        // connector lines are hidden without a parent, or when the parent is complete
        // and has no parent of its own or a complete one
        fun showElement(): Boolean {
            val parent = item.parent ?: return false
            val parParent = parent.parent

            if (parent.isComplete) {
                if (parParent == null || parParent.isComplete) {
                    return false
                }
            }

            return true
        }

        val elem = showElement()
        // Unlike a group row, the upper line here does not depend on children; the lower line and
        // the divider hide for a selected row.
        lineUpView.visibility = if (elem) View.VISIBLE else View.INVISIBLE
        lineDownView.visibility = if (elem && !item.isSelected) View.VISIBLE else View.INVISIBLE
        dividerView.visibility = if (!item.isSelected) View.VISIBLE else View.INVISIBLE

        // Resets a recycled view that a drag may have left raised, animating from its current
        // padding down to 0.
        this.setIsDragging(false)

        var listener: View.OnClickListener
        // A recycled view may still have its button disabled from an earlier click, so it is
        // enabled again before the new listener is set.
        menuButton.isEnabled = true

        if (item.hasQuote()) {
            menuButton.setImageResource(R.drawable.ic_menu)
            listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Disabled while the popup is open so repeated taps cannot stack popups; the
                    // dismiss listener enables it again.
                    menuButton.isEnabled = false
                    val popup = PopupMenu(context, menuButton)
                    popup.inflate(R.menu.watchlist_item)
                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                            when (menuItem.itemId) {
                                // Both actions work on the entry id; rename also gets the title
                                // and source name shown at bind time.
                                R.id.action_remove -> {
                                    actions.onWatchlistRemove(item.entry.id)
                                    return true
                                }
                                R.id.action_rename -> {
                                    actions.onQuoteRename(item.entry.id, itemModel.title, itemModel.sourceName)
                                    return true
                                }
                            }

                            return false
                        }
                    })
                    popup.setOnDismissListener(object : PopupMenu.OnDismissListener {
                        override fun onDismiss(menu: PopupMenu?) {
                            menuButton.isEnabled = true
                        }
                    })
                    popup.show()
                }
            }
        } else {
            // Rows without a quote show a watchlist toggle whose icon and action follow isFavorite
            // as it was at bind time.
            menuButton.setImageResource(if (item.isFavorite) R.drawable.ic_watchlisted else R.drawable.ic_watchlist)
            listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    menuButton.isEnabled = false

                    if (item.isFavorite) {
                        actions.onWatchlistRemove(item.entry.id)
                    } else {
                        actions.onWatchlistAdd(item.entry.id)
                    }

                    // The button stays disabled for 500 ms, so a quick second tap sends no second
                    // call.
                    postDelayed({ menuButton.isEnabled = true }, 500)
                }
            }
        }
        menuButton.setOnClickListener(listener)
    }

    fun setIsDragging(dragging: Boolean) {
        // Needs a bound item; the divider also stays hidden for a selected row.
        dividerView.visibility = if (!dragging && !item!!.isSelected) View.VISIBLE else View.INVISIBLE

        // The target lift is 10 dp in pixels; at density 2 it is 20.
        val fromElev = if (dragging) 10 * density else 0f

        // Starts from the current bottom padding, which holds the last lift value the animation
        // applied.
        val anim = ValueAnimator.ofFloat(parentFrameLayout.paddingBottom.toFloat(), fromElev)
        anim.duration = animDuration
        anim.interpolator = FastOutSlowInInterpolator()
        anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val value = animator.animatedValue as Float

                // At value 20 the children frame gets elevation 12, top padding 10 and bottom
                // padding 20.
                ViewCompat.setElevation(childrenFrameLayout, value * 0.6f)
                val bottomPadding = value.toInt()
                parentFrameLayout.setPadding(0, (value / 2).toInt(), 0, bottomPadding)
            }
        })

        anim.start()
    }
}
