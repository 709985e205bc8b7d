/*
 * Holds one mutable BillingState for the billing screens and republishes that same object through
 * a lazily built MediatorLiveData whenever it changes. License updates from the LicenseManager
 * feed the state. While there is no active license and no SKU info, they also start a SKU details
 * query that is guarded by a three-second timeout. A purchase runs as launchPurchase, then the
 * activity's buy intent, then handlePurchaseResult; a restore runs through restorePurchases.
 * Background work goes through AsyncUtils.doAsync, and each state change is applied on the main
 * thread before notifyStateChanged.
 */
package com.sollenia.quotes.ui.billing

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.sollenia.quotes.App
import com.sollenia.quotes.billing.CodeEncoder
import com.sollenia.quotes.billing.LicenseManager
import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.billing.QuoteSnapshot
import com.sollenia.quotes.billing.SkuInfo
import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.license.model.LicenseEntry
import com.sollenia.quotes.util.AsyncUtils
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.billing.BillingResult
import e.d.a.a.billing.BuyIntentRequest
import e.d.a.a.billing.IntentHelper
import e.d.a.a.billing.Inventory
import e.d.a.a.billing.ProductId
import e.d.a.a.billing.SkuDetails
import e.d.a.a.log.Log2
import org.jetbrains.anko.uiThread
import java.util.Random

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be set before any purchase is reported, since the analytics calls read it;
     * BillingActivity sets it when it first creates the view model.
     */
    lateinit var screenName: String

    private var _liveState: MutableLiveData<BillingState>? = null

    private val app = application.applicationContext as App

    private val repository: LicenseManager = app.widgetHelper

    private val analytics by lazy { AnalyticsEvents(getApplication()) }

    /**
     * The single state instance: each notification posts this same object, so observers see the
     * mutations made here.
     */
    val state = BillingState()

    val liveState: LiveData<BillingState>
        get() {
            // Built once, on first access; before that, notifyStateChanged has nothing to post to.
            if (_liveState == null) {
                _liveState = MediatorLiveData<BillingState>().apply {
                    addSource(repository.getLicenseLiveData(), Observer<LicInfo?> {
                        LOG.d { "license status loaded: $it" }

                        state.licStatus = if (it == null) null else LicenseStatus(it)

                        notifyStateChanged()

                        // SKU details are queried only when the license is missing or inactive and
                        // hasSkuInfo reports false. Once results are in, further license emissions
                        // do not start a new query.
                        if (state.licStatus == null || !state.licStatus!!.isActive) {
                            if (!state.hasSkuInfo())
                                verifyPurchases()
                        }
                    })
                }
            }
            return _liveState!!
        }

    private fun notifyStateChanged() {
        _liveState?.value = state
    }


    /** Finish querying. */
    private fun applyResult(skuInfo: SkuInfo?, oldSkuInfo: SkuInfo?, loadErrorCode: Int?) {
        state.skuInfo = skuInfo
        state.oldSkuInfo = oldSkuInfo
        // A non-null code is packed through CodeEncoder before it is stored; a null code clears
        // any earlier load error.
        state.loadError = if (loadErrorCode == null) null else CodeEncoder.instance.packType512(1, loadErrorCode)

        notifyStateChanged()
    }


    private fun toOwnedProduct(product: SkuDetails): SkuInfo {
        return SkuInfo(product.productKey.toString(), product.price, product.currency, product.priceText)
    }

    private fun verifyPurchases() {
        val defaultProduct = repository.productOrDefault
        val prevProduct = repository.productIfAvailable

        // The timeout runs on the main looper. If no result has arrived within three seconds, it
        // falls back to the repository's default and previous products with load error code 7.
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            if (!state.hasSkuInfo()) {
                applyResult(defaultProduct, prevProduct, 7)
            }
        }

        AsyncUtils.doAsync(this) {
            val SDKKey = ProductId.parse(defaultProduct.skuId)
            val partnerSDKKey = if (prevProduct == null) null else ProductId.parse(prevProduct.skuId)
            val queryResult = Inventory.querySkuDetails(getApplication(), listOfNotNull(SDKKey, partnerSDKKey))

            // Cancels the pending timeout once the query returns; the hasSkuInfo check in the UI
            // callback still decides whether this result is applied.
            handler.removeCallbacks(timeout)

            var resultProduct = defaultProduct
            var resultPrevProduct = prevProduct
            var resultErrorCode: Int? = null

            // A product missing from a successful response keeps its fallback value and sets the
            // error to BillingResult.UNAVAILABLE. The partner product is checked only when a
            // previous product exists. A failed query keeps both fallbacks and uses the query's
            // own code.
            if (queryResult.isSuccess) {
                queryResult.payload[SDKKey]?.let {
                    resultProduct = toOwnedProduct(it)
                } ?: let {
                    resultErrorCode = BillingResult.UNAVAILABLE
                }

                if (partnerSDKKey != null) {
                    queryResult.payload[partnerSDKKey]?.let {
                        resultPrevProduct = toOwnedProduct(it)
                    } ?: let {
                        resultErrorCode = BillingResult.UNAVAILABLE
                    }
                }

            } else {
                resultErrorCode = queryResult.code
            }

            it.uiThread {
                // The request can fail by timeout, so check state in each callback
                if (!state.hasSkuInfo()) {
                    applyResult(resultProduct, resultPrevProduct, resultErrorCode)
                }
            }
        }

        handler.postDelayed(timeout, 3 * 1000)
    }

    fun launchPurchase(skuInfo: SkuInfo) {
        Log2.log("billing", "launch purchase flow: $skuInfo")

        // Only one purchase may run at a time; a second call while a flow exists throws instead of
        // waiting.
        if (state.hasPurchaseFlow())
            throw IllegalStateException("purchase in progress")

        state.purchaseFlow = PurchaseFlow(skuInfo)
        notifyStateChanged()

        AsyncUtils.doAsync(this) {
            val result = BuyIntentRequest.buyIntent(getApplication(), ProductId.parse(skuInfo.skuId), null)

            it.uiThread {
                // The flow set above must still be present when the buy intent request returns.
                val purchaseFlow = state.purchaseFlow!!

                if (result.isSuccess) {
                    purchaseFlow.buyIntent = result.payload
                    LOG.d { "Buy intent loaded" }

                } else {
                    val errorCode = CodeEncoder.instance.packType512(1, result.code)
                    LOG.d { "Loading buy intent failed" }

                    // The packed error is stored on the flow, where BillingActivity reads it to
                    // show a toast and clear the flow. On success, the activity launches the
                    // stored intent instead.
                    purchaseFlow.errorCode = errorCode
                    reportPurchaseResult(purchaseFlow.skuInfo, null, errorCode)
                }

                notifyStateChanged()
            }
        }
    }

    private fun reportPurchaseResult(skuInfo: SkuInfo, purchasedLicense: LicInfo?, errorCode: Int?) {
        analytics.logPurchaseAttempt(skuInfo.skuId, purchasedLicense != null, errorCode, screenName)

        if (errorCode != null) {
            analytics.logPurchaseError(skuInfo.skuId, errorCode, screenName)
            // The saved token is the code as four lowercase hex digits plus P, so a code of 42
            // becomes 0x002aP; restores use an R suffix instead.
            repository.saveToken("${String.format("0x%04x", errorCode)}P")
            Log2.log("billing", "purchase error: ${String.format("0x%04x", errorCode)}")

        } else if (purchasedLicense != null) {
            analytics.logAddToCart(skuInfo, purchasedLicense, screenName)

        } else {
            // No license and no error code means the user canceled.
            Log2.log("billing", "purchase canceled")
        }

    }

    fun restorePurchases() {
        // As with purchases, a second restore while one is in state throws.
        if (state.restoreFlow != null)
            throw IllegalStateException("restore in progress")

        state.restoreFlow = RestoreFlow()
        notifyStateChanged()

        AsyncUtils.doAsync(this) {
            val startTime = System.currentTimeMillis()
            val finishedWork = repository.findLicense()
            val workTime = System.currentTimeMillis() - startTime

            // Keep the restore in progress for at least one to two seconds in total
            val minDelay = 1000 + Random().nextInt(1000)
            // For example, work that takes 300 ms with a drawn minimum of 1500 ms sleeps a further
            // 1200 ms; work longer than the minimum does not wait.
            if (workTime < minDelay) Thread.sleep(minDelay - workTime)

            it.uiThread {
                LOG.d { "Restore completed: found = ${finishedWork.validLicData != null}" }

                // A found license is activated and the flow is removed at once. Otherwise the flow
                // stays in state, with found set to false and the last error code, for the
                // activity to report and then clear.
                if (finishedWork.validLicData != null) {
                    repository.setActiveLicense(finishedWork.validLicData, true)

                    state.restoreFlow = null
                    app.refreshWidget("billing")

                } else {
                    val restoreFlow = state.restoreFlow!!
                    restoreFlow.found = false
                    restoreFlow.errorCode = finishedWork.lastErrorCode

                    analytics.logLicenseNotFound(finishedWork.lastErrorCode)

                    // When there is no error code, 1 is used, which gives the token 0x0001R.
                    repository.saveToken("${String.format("0x%04x", finishedWork.lastErrorCode ?: 1)}R")
                }

                notifyStateChanged()
            }
        }
    }

    /**
     * Processes the result of the purchase flow and activates the purchased license.
     */
    fun handlePurchaseResult(intentData: Intent?) {
        // Needs the flow started by launchPurchase, because the SKU's product type is needed to
        // parse the returned intent.
        val purchaseFlow = state.purchaseFlow!!
        val skuInfo = purchaseFlow.skuInfo

        val result = IntentHelper.parseResult(ProductId.parse(skuInfo.skuId).type, intentData)

        var purchaseLicense: LicInfo? = null
        var errorCode: Int? = null

        if (result.isSuccess) {
            // The purchase payload and the current time become a license entry that is made
            // active. Its LicenseStatus then decides whether it counts as purchased or gives an
            // encoded status error.
            val quotePayload = QuoteSnapshot(result.payload, System.currentTimeMillis())
            val lic = LicenseEntry(1, quotePayload.toString())
            val licInfo = repository.setActiveLicense(lic, false)
            val manager = LicenseStatus(licInfo!!)

            if (manager.isActive) {
                purchaseLicense = licInfo

            } else {
                errorCode = CodeEncoder.instance.encodeStatus(manager)
            }

        } else if (!result.isCanceled) {
            // A canceled purchase leaves both values null, so the flow is simply cleared below.
            errorCode = CodeEncoder.instance.packType512(1, result.code)
        }

        reportPurchaseResult(skuInfo, purchaseLicense, errorCode)

        // A flow with an error stays in state so the activity can show it and clear it; without an
        // error, the flow ends here.
        if (errorCode != null) {
            purchaseFlow.errorCode = errorCode

        } else {
            state.purchaseFlow = null
        }

        notifyStateChanged()
    }

    companion object {
        private val LOG = LogTag(BillingViewModel::class.java)
    }

}
