/*
 * Sale dialog built on LicInfoActivity. When the limited version is shown, it fills the title and
 * message with a discount computed from the current and previous SKU prices. When the dialog is
 * closed with the checkbox ticked, it records the active sale so that sale is not offered again,
 * and refreshes the widgets.
 */
package com.sollenia.quotes.ui.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.ui.widgets.findActivityView
import com.sollenia.quotes.widget.AppWidgetUpdater
import kotlin.math.roundToLong

class SaleActivity : LicInfoActivity() {

    override val screenName: String = "dialog_sale"

    override val layoutId = R.layout.activity_sale

    override val dialogName: String = "sale_dialog"

    /**
     * Returns the saving of the current SKU against the previous one, rounded to the nearest ten
     * percent. It returns null when there is no previous SKU or the currencies differ. For
     * example, a price ratio of 0.62 gives 0.38, times 10 rounds to 4, so the result is 40.
     * Requires skuInfo to be loaded.
     */
    private fun discountPercent(state: BillingState): Long? {
        val fromSku = state.skuInfo!!
        val toSku = state.oldSkuInfo
        if (toSku == null || toSku.currency != fromSku.currency)
            return null

        val ratio = (1.0 - fromSku.price / toSku.price)
        return (ratio * 10).roundToLong() * 10
    }

    private fun localizeWithDiscount(state: BillingState, resId: Int): String {
        var s = getString(resId)
        // The discount is computed only when the string contains the ${DISCOUNT} placeholder. The
        // placeholder is replaced by the percent, or by ?? when none can be computed.
        if (s.contains("\${DISCOUNT}")) {
            val percent = discountPercent(state)
            s = s.replace("\${DISCOUNT}", percent?.toString() ?: "??")
        }
        return s
    }

    override fun showLimitedVersion(state: BillingState) {
        super.showLimitedVersion(state)
        setTitle(localizeWithDiscount(state, R.string.sale_dialog_title))
        setMessage1(localizeWithDiscount(state, R.string.sale_dialog_message))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findActivityView<View>(R.id.closeButton)!!.setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()

        // The checkbox only counts when the dialog is really closing, not on a temporary pause.
        // Then the active sale's index is stored as the one not to show again, and the widgets are
        // updated through updateAll.
        if (isFinishing) {
            val dontShowAgainCheckBox = findActivityView<CheckBox>(R.id.dontShowAgainCheckBox)!!
            if (dontShowAgainCheckBox.isChecked) {
                (applicationContext as App).preferenceHelper.activeSale()?.let {
                    (applicationContext as App).installInfo.saleDontShowIndex = it.index
                }
                AppWidgetUpdater.UpdateHandle(application, dialogName).updateAll()
            }
        }
    }

    override fun trackLicenseState(state: BillingState) {
        tracker.logDialogSale(state.skuInfo?.skuId, state.loadError)
    }

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, SaleActivity::class.java))
        }
    }
}
