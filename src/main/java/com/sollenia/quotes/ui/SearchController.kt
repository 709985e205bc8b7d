package com.sollenia.quotes.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.sollenia.quotes.R
import com.sollenia.quotes.ui.widgets.findChildView

/**
 * The query lives in queryData; the host saves queryText and resubmits it after recreation.
 */
class SearchController(private val context: Context) {

    interface SearchHost {
        val searchController: SearchController
    }

    /**
     * Search query hint
     */
    var searchHint: String? = null

    /**
     * Search view
     */
    private lateinit var searchView: SearchView

    /**
     * Invoked when an expanded search is collapsed.
     */
    var onCollapse: (() -> Unit)? = null

    /**
     * Invoked when search is expanded.
     */
    var onExpand: (() -> Unit)? = null

    /**
     * Set when a query is submitted before the search item is set up;
     * the item is then expanded with that query.
     */
    private var queryPending: Boolean = false

    /**
     * Indicates whether search is expanded.
     */
    var isExpanded: Boolean = false

    /**
     * Query that is bound to search view and have observable state.
     */
    private val queryData = MutableLiveData<String?>(null)

    /**
     * Publishes the current search view text as the query.
     */
    val searchRunnable: Runnable = object : Runnable {
        // Runs 600 ms after an accepted change and publishes the text present at that moment, so
        // keystrokes dropped by the throttle still arrive.
        override fun run() {
            val queryText = searchView.query.toString()
            if (queryData.value != queryText) {
                queryData.setValue(queryText)
            }
        }
    }

    /**
     * Returns search query text.
     */
    val queryText: String? get() = queryData.value

    /**
     * Search is enabled once the query is observed.
     */
    val isSearchEnabled: Boolean get() = queryData.hasObservers()

    /**
     * Observes query changes while search is expanded.
     */
    fun observeQuery(owner: LifecycleOwner, observer: (String?) -> Unit) {
        // isExpanded is checked on each delivery, so changes made while collapsed, including the
        // reset to null, are not forwarded.
        queryData.observe(owner, Observer { query ->
            if (isExpanded) {  // observe changes only when view is expanded
                observer(query)
            }
        })
    }

    /**
     * When the query is unchanged, nothing happens. Otherwise it is marked pending, so
     * setupSearchItem expands the item with it.
     */
    fun submitQuery(query: String?) {
        if (queryData.value != query) {
            queryPending = true
            isExpanded = true
            queryData.setValue(query)
        }
    }

    fun setupSearchItem(menuItem: MenuItem) {
        // Set custom icon for expanding search with proper color
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_search_24dp)!!.mutate()
        icon.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.textSecondary), PorterDuff.Mode.SRC_ATOP))
        menuItem.icon = icon

        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                isExpanded = true
                animateSearchIn()
                onExpand?.invoke()
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // The pending runnable is removed first; otherwise it would republish the view's
                // text after the query is reset to null.
                searchView.removeCallbacks(searchRunnable)
                queryData.setValue(null)
                if (isExpanded) {
                    // onCollapse must be set before an expanded item is collapsed, or this throws.
                    onCollapse!!.invoke()
                }
                isExpanded = false
                return true
            }
        })
        // searchView must be assigned before searchRunnable or the listeners run, because it is
        // lateinit.
        searchView = menuItem.actionView as SearchView
        searchView.apply  {
            queryHint = searchHint ?: context.getString(R.string.search_hint_quote)
            // Set zero search frame margins
            findChildView<LinearLayout>(R.id.search_edit_frame)!!.let {
                val editFrameParams = it.layoutParams as LinearLayout.LayoutParams
                editFrameParams.leftMargin = 0
            }
            // Set zero search text padding
            findChildView<TextView>(R.id.search_src_text)!!.setPadding(0, 0, 0, 0)

            maxWidth = Int.MAX_VALUE  // Extend search view on toolbar

            var searchTimestamp = 0L
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Throttle query updates
                    if (System.currentTimeMillis() - searchTimestamp < 600L) {
                        return true
                    }

                    if (isExpanded && !queryPending) {
                        queryData.setValue(newText)
                        searchView.postDelayed(searchRunnable, 600)
                        searchTimestamp = System.currentTimeMillis()
                    }
                    return true
                }
            })

            setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // isExpanded is cleared before collapsing, so the collapse listener skips
                    // onCollapse.
                    if (!hasFocus && searchView.query.isBlank() && isExpanded) {
                        isExpanded = false
                        menuItem.collapseActionView()
                    }
                }
            })
        }

        // Restore a query submitted before the search item was set up
        if (queryPending) {
            menuItem.expandActionView()
            // setQuery fires onQueryTextChange while queryPending is still true, so that change is
            // ignored. The flag must be cleared only afterwards.
            searchView.setQuery(queryData.value, false)
            queryPending = false
        }
    }

    private fun animateSearchIn() {
        // Starts half a screen to the right; for example, a width of 1080 px starts at 540 px and
        // slides to 0 while fading in.
        searchView.translationX = (context.resources.displayMetrics.widthPixels / 2).toFloat()
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(searchView, "translationX", 0f),
                ObjectAnimator.ofFloat(searchView, "alpha", 0f, 1f)
            )
            interpolator = FastOutSlowInInterpolator()
            start()
        }
    }
}
