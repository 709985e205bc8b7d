/*
 * Hosts the app's main screen: it places either the main fragment or onboarding in the container,
 * depending on whether any favourite assets exist, and routes watchlist callbacks from the list UI
 * to WatchlistViewModel. A license LiveData observer controls two things: the free watchlist limit
 * and whether an ad view is shown. That ad view is a Yandex banner, swapped for a HouseAdView if
 * loading fails. API error codes from two view models are turned into dialogs or toasts. The
 * search query is saved in the instance state and handed back to SearchController on recreation,
 * before the options menu is built.
 */
package com.sollenia.quotes.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.api.ApiException
import com.sollenia.quotes.db.WatchlistItem
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.ui.billing.SaleActivity
import com.sollenia.quotes.ui.billing.UnlockActivity
import com.sollenia.quotes.ui.list.ListCallback
import com.sollenia.quotes.ui.list.WatchlistViewModel
import com.sollenia.quotes.ui.settings.SettingsActivity
import com.sollenia.quotes.ui.views.HouseAdView
import com.sollenia.quotes.ui.widgets.lazyActivityView
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.MarketLauncher
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdSize
import com.yandex.mobile.ads.AdView
import app.core.lib.common.StringUtils
import lib.android.common.util.ui.showToast
import kotlin.math.max

/**
 * Implements ListCallback, forwarding list events to the watchlist view model, and SearchHost, by
 * exposing its searchController.
 */
class MainActivity : AppCompatActivity(), ListCallback,
    SearchController.SearchHost {

    /**
     * Holds either the Yandex AdView or, after a failed load, the HouseAdView; null means no ad is
     * attached, so repeated license updates never add a second view.
     */
    private var adView: View? = null

    /**
     * One flag per observed error stream; each becomes true after that stream's first update, and
     * its errors are reported only after that.
     */
    private val initialized = BooleanArray(2)

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so the same instance
     * survives configuration changes.
     */
    private val listViewModel: WatchlistViewModel by lazy {
        ViewModelProvider(this).get(WatchlistViewModel::class.java)
    }

    private val mainViewModel: ChartViewModel by lazy {
        ViewModelProvider(this).get(ChartViewModel::class.java)
    }

    private val contentRoot: ViewGroup by lazyActivityView(R.id.contentRoot)

    /**
     * Maximum watchlist size; null when there is no limit.
     */
    private var freeLimit: Int? = 4

    private val errorTracker: AnalyticsEvents by lazy { AnalyticsEvents(this) }

    /**
     * Called when the license becomes active.
     */
    private fun removeAdView() {
        if (adView != null) {
            contentRoot.removeView(adView)
            adView = null
        }
    }

    private fun addAdView() {
        if (adView == null) {
            val adView = AdView(this)
            // Used to time the fallback: a failure after 1200 ms gives showDelayed(1800), and a
            // failure after 5000 ms gives max(-2000, 0) = 0, so the house ad shows at once.
            val startTime = System.currentTimeMillis()
            adView.setBlockId("YANDEX_AD_BLOCK_ID")
            adView.setAdSize(AdSize.flexibleSize())
            adView.setAdEventListener(object : AdEventListener {
                override fun onAdOpened() {
                    errorTracker.logYadOpened()
                }

                override fun onAdLoaded() {
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    // Message is the numeric code, ": ", and the description passed through
                    // StringUtils.truncate with a limit of 50.
                    val message = adRequestError.code.toString() + ": " + StringUtils.truncate(adRequestError.description, 50)
                    errorTracker.logYadLoadError(message)

                    // Uses the activity field rather than the local, so whatever ad view is
                    // currently held is removed before the house ad replaces it.
                    contentRoot.removeView(this@MainActivity.adView)
                    val houseAdView = HouseAdView(this@MainActivity)
                    // Show the house ad no earlier than 3000 ms after the ad request started.
                    houseAdView.showDelayed(max(3000 - (System.currentTimeMillis() - startTime), 0L))
                    this@MainActivity.adView = houseAdView
                    contentRoot.addView(this@MainActivity.adView)
                }

                override fun onAdLeftApplication() {
                    errorTracker.logYadLeftApp()
                }

                override fun onAdClosed() {
                    errorTracker.logYadClosed()
                }
            })
            // The view is appended after the existing children.
            contentRoot.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Loading is asynchronous; success or failure arrives later through the listener
            // above.
            adView.loadAd(AdRequest.builder().build())
            this.adView = adView
        }
    }

    /**
     * The first call from each observer only sets its flag, so the value delivered on
     * subscription raises no dialog. A null code is neither shown nor logged.
     */
    private fun showApiError(stream: Int, errorCode: Int?) {
        if (initialized[stream] && errorCode != null) {
            // Non-retryable codes get a dialog whose positive button opens the store via
            // MarketLauncher; any other code only shows a toast.
            if (ApiException.isNonRetryable(errorCode)) {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.api_error_need_update, errorCode))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.api_error_need_update_btn) { _, _ ->
                        MarketLauncher.launch(this@MainActivity)
                    }
                    .create().show()
            } else {
                showToast(getString(R.string.api_error, errorCode))
            }
            // Logged in both branches, but only for calls that passed the initialization check.
            errorTracker.logApiError(errorCode)
        }
        // Set after the check, so a recreated activity, which gets a fresh array, again ignores
        // the value LiveData redelivers to its new observer.
        initialized[stream] = true
    }

    override fun onQuotesMissing(quoteIds: List<String>) {
        listViewModel.fetchQuotes(quoteIds)
    }

    override fun onWatchlistReordered(quotes: List<WatchlistItem>, movedQuoteId: String?) {
        // Passes the full reordered list plus the moved id to the view model.
        listViewModel.reorderQuote(quotes, movedQuoteId!!)
    }

    override fun onWatchlistRemove(quoteId: String) {
        showToast(R.string.list_watchlist_removed)
        listViewModel.removeQuote(quoteId)
    }

    override fun onWatchlistAdd(quoteId: String) {
        // With freeLimit 4, a list of 3 items accepts the new quote, while a list of 4 opens
        // UnlockActivity with the "watchlistAdd" source instead.
        if (freeLimit == null || listViewModel.items.value!!.size < freeLimit!!) {
            showToast(R.string.list_watchlist_added)
            listViewModel.addQuote(quoteId)
        } else {
            UnlockActivity.start(this, R.string.dlg_unlock_message_watchlist_add, "watchlistAdd")
        }
    }

    override fun onQuoteRename(quoteId: String, title: String, defaultTitle: String) {
        RenameQuoteDialog.newInstance(quoteId, title, defaultTitle).show(supportFragmentManager, "DialogRename")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // hasQuotes is computed once here and later decides both the first fragment and whether
        // ads and the sale screen are offered.
        val appHelper = (applicationContext as App).utils
        val hasQuotes = !(appHelper.favouriteAssets.isEmpty())
        // After recreation the fragment manager restores the existing fragment itself, so
        // replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            val fragment: Fragment = if (hasQuotes) MainFragment.newInstance() else OnboardingHostFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }

        // Transparent status bar drawn over the layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The layout-fullscreen flag lets content draw under the status bar; below API 23 the
            // status bar is left unchanged.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // Stream indices 0 and 1 select the two slots of initialized.
        listViewModel.apiErrorCode.observe(this, Observer<Int?> { showApiError(0, it) })
        mainViewModel.apiErrorCode.observe(this, Observer<Int?> { showApiError(1, it) })

        (applicationContext as App).widgetHelper.getLicenseLiveData().observe(this, Observer<LicInfo?> { info: LicInfo? ->
            val licenseStatus = info?.let { LicenseStatus(it) }
            // An active license removes the limit and the ad; otherwise the limit returns to 4,
            // and ads appear only when quotes exist, so onboarding shows none.
            if (licenseStatus != null && licenseStatus.isActive) {
                freeLimit = null
                removeAdView()
            } else {
                freeLimit = 4
                if (hasQuotes) {
                    addAdView()

                    if (savedInstanceState == null) {
                        // Offer the sale only on a fresh start, not when the activity is recreated
                        val preferenceHelper = (applicationContext as App).preferenceHelper
                        if (preferenceHelper.isSaleAvailable()) {
                            SaleActivity.start(this)
                        }
                    }
                }
            }
        })

        if (savedInstanceState != null) {
            // The menu is not built yet, so submitQuery marks the query pending and
            // setupSearchItem later expands the item and fills in the text.
            searchController.submitQuery(savedInstanceState.getString("search_query"))
        }
    }

    /** SearchHost interface */
    override val searchController = SearchController(this)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // isSearchEnabled turns true only once some code has called observeQuery, so the search
        // item is inflated only then; collapsing it pops the fragment back stack.
        if (searchController.isSearchEnabled) {
            menuInflater.inflate(R.menu.toolbar_search, menu)
            searchController.onCollapse = {
                supportFragmentManager.popBackStack()
            }
            searchController.setupSearchItem(menu.findItem(R.id.action_search))
        }
        menuInflater.inflate(R.menu.toolbar_settings, menu)
        val action_settings = menu.findItem(R.id.action_settings)
        var icon = ContextCompat.getDrawable(this, R.drawable.ic_settings)!!
        // Mutating gives this icon its own state, so the color filter does not tint other users of
        // the same drawable.
        icon = icon.mutate()
        icon.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(this, R.color.textSecondary), PorterDuff.Mode.SRC_ATOP))
        action_settings.icon = icon
        action_settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        action_settings.setOnMenuItemClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            true
        }
        return true
    }

    /**
     * The toolbar Up button behaves like the system Back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Up button navigates back
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Flushes the app log whenever the activity leaves the foreground.
        super.onPause()
        (applicationContext as App).flushLog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreate reads; null when search is collapsed.
        outState.putString("search_query", searchController.queryText)
    }

    companion object {
        private val LOG = LogTag(MainActivity::class.java)
    }
}
