/*
 * Base activity for billing screens. It gets a BillingViewModel, observes its live state from
 * onCreate, and turns each emitted BillingState into toasts or a launched buy intent. It then
 * hands the state to the subclass through onStateChanged. Subclasses start work with startPurchase
 * and startRestore. The purchase result comes back through onActivityResult to the view model.
 */
package com.sollenia.quotes.ui.billing

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.billing.SkuInfo
import e.d.a.a.billing.IntentHelper
import lib.android.common.util.ui.showToast

abstract class BillingActivity : AppCompatActivity() {

    /**
     * Created on first access, which normally happens in onCreate. ViewModelProvider keeps one
     * view model for this activity across configuration changes. screenName is copied in each time
     * this lazy runs, so a subclass must have its screenName ready by then.
     */
    private val viewModel: BillingViewModel by lazy {
        ViewModelProvider(this).get(BillingViewModel::class.java).also {
            it.screenName = screenName
        }
    }

    protected abstract val screenName: String

    val state: BillingState
        get() = viewModel.state

    abstract fun onStateChanged(state: BillingState?)

    /**
     * Dispatches activity-specific messages and delegates to [onStateChanged].
     */
    private fun handleState(state: BillingState?) {
        if (state != null) {
            state.purchaseFlow?.let { purchaseFlow ->
                val errorCode = purchaseFlow.errorCode
                if (errorCode != null) {
                    // The flow is cleared before the toast, so a redelivered state does not show
                    // the same error again.
                    state.purchaseFlow = null
                    showPurchaseError(errorCode)

                } else {
                    // The intent is cleared before launching because LiveData redelivers its last
                    // value to a new observer, for example after rotation. Without this, the
                    // purchase screen would open twice.
                    purchaseFlow.buyIntent?.let { buyIntent ->
                        purchaseFlow.buyIntent = null
                        launchResolution(buyIntent)
                    }
                }
            }

            state.restoreFlow?.let { restoreFlow ->
                if (restoreFlow.isPending)
                    // A pending restore is left alone; it is only reported and removed once it has
                    // finished.
                    return@let

                state.restoreFlow = null

                val errorCode = restoreFlow.errorCode
                if (errorCode != null) {
                    showRestoreError(errorCode)

                } else if (!restoreFlow.found!!) {
                    showRestoreNotFound()
                }
            }
        }

        onStateChanged(state)
    }

    private fun launchResolution(intent: PendingIntent) {
        IntentHelper.startBuyIntent(this, intent, REQUEST_CODE_BUY_INTENT)
    }

    private fun showToast(message: CharSequence) {
        applicationContext.showToast(message)
    }

    private fun showPurchaseError(errorCode: Int) {
        showToast(getString(R.string.lic_info_purchase_error, errorCode))
    }

    private fun showRestoreNotFound() {
        showToast(getString(R.string.lic_info_restore_not_found))
    }

    private fun showRestoreError(errorCode: Int) {
        showToast(getString(R.string.lic_info_restore_error, errorCode))
    }

    protected fun startPurchase(skuInfo: SkuInfo) {
        viewModel.launchPurchase(skuInfo)
    }

    protected fun startRestore() {
        viewModel.restorePurchases()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentData)

        // Only the buy-intent request code is passed on, and the view model expects a purchase
        // flow to be in state when it gets it.
        if (requestCode == REQUEST_CODE_BUY_INTENT) {
            viewModel.handlePurchaseResult(intentData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.liveState.observe(this, Observer { handleState(it) })
    }

    override fun onPause() {
        super.onPause()

        (applicationContext as App).flushLog()
    }

    companion object {

        private const val REQUEST_CODE_BUY_INTENT = 1
    }
}
