/*
 * Renders a BillingState as one of three looks: the full version, the limited version with price
 * and buttons, or a busy spinner while neither the licence nor the price is known. BillingActivity
 * delivers the state through onStateChanged. The buttons start a purchase or a restore, and the
 * first state with a price or an active licence is logged once. Subclasses change the layout,
 * texts and analytics event through the open members.
 */
package com.sollenia.quotes.ui.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.SkuInfo
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import java.text.NumberFormat
import java.util.Currency

/**
 * The licence screen: the full version, or the limited one with the price of the full version and
 * the buy and restore buttons.
 */
open class LicInfoActivity : BillingActivity() {

    override val screenName: String = "screen_lic_info"

    /**
     * A subclass can give another layout, but it needs every id that the !! lookups here require.
     */
    open val layoutId: Int = R.layout.activity_lic_info

    /** The origin reported when this screen refreshes the widgets. */
    open val dialogName: String = "lic_info"

    protected val tracker: AnalyticsEvents by lazy { AnalyticsEvents(this) }

    /** Where the screen was opened from, for the analytics. */
    protected val origin: String?
        get() = intent.getStringExtra(EXTRA_ORIGIN)

    private var tracked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        // The !! on skuInfo relies on the price being known by the time of the tap; onStateChanged
        // disables the button through showBusy while no price is known.
        findViewById<Button>(R.id.buyButton)!!.setOnClickListener { startPurchase(state.skuInfo!!) }
        findViewById<Button>(R.id.restoreButton)!!.setOnClickListener { startRestore() }
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // The title view may be absent from the layout, unlike the message view.
        findViewById<TextView>(R.id.titleText)?.text = title
    }

    fun setMessage1(text: String) {
        findViewById<TextView>(R.id.message1Text)!!.text = text
    }

    override fun onStateChanged(state: BillingState?) {
        if (state == null) return

        val active = state.licStatus?.isActive == true
        // The checks run in this order, so an active licence wins over a known price, and with
        // neither the screen stays busy.
        when {
            active -> showFullVersion()
            state.hasSkuInfo() -> showLimitedVersion(state)
            else -> showBusy(true)
        }

        // reported once, when the screen has its price (or the licence is active)
        if (!tracked && (active || state.hasSkuInfo())) {
            // The flag is a plain instance field, so a recreated activity reports again.
            tracked = true
            trackLicenseState(state)
        }
    }

    private fun showFullVersion() {
        setTitle(getString(R.string.lic_info_full_title))
        setMessage1(getString(R.string.lic_info_full_message))
        for (id in intArrayOf(R.id.priceText, R.id.buyButton, R.id.restoreButton, R.id.progress))
            findViewById<View>(id)!!.visibility = View.GONE
    }

    /** The limited version with the price; called once the price is known. */
    open fun showLimitedVersion(state: BillingState) {
        setTitle(getString(R.string.lic_info_limited_title))
        setMessage1(getString(R.string.lic_info_limited_message))
        // formatPrice uses the store's text when there is one; otherwise, in a US default locale,
        // currency EUR and price 4.99 give €4.99, and an unknown currency code makes
        // Currency.getInstance throw.
        findViewById<TextView>(R.id.priceText)!!.text = formatPrice(state.skuInfo!!)
        // The screen stays busy while a purchase or a restore is under way, which keeps both
        // buttons disabled.
        showBusy(state.hasPurchaseFlow() || state.restoreFlow != null)
    }

    private fun showBusy(busy: Boolean) {
        findViewById<View>(R.id.progress)!!.visibility = if (busy) View.VISIBLE else View.GONE
        findViewById<View>(R.id.buyButton)!!.isEnabled = !busy
        findViewById<View>(R.id.restoreButton)!!.isEnabled = !busy
    }

    /** The store's price text, else the price in its currency. */
    private fun formatPrice(skuInfo: SkuInfo): String = skuInfo.priceText
            ?: NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(skuInfo.currency) }.format(skuInfo.price)

    open fun trackLicenseState(state: BillingState) {
        tracker.logScreenLicenseInfo(state.skuInfo?.skuId, state.loadError, origin)
    }

    companion object Launcher {
        const val EXTRA_ORIGIN = "origin"

        fun start(context: Context, origin: String) {
            context.startActivity(Intent(context, LicInfoActivity::class.java).putExtra(EXTRA_ORIGIN, origin))
        }
    }
}
