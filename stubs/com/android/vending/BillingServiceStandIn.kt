// Stand-in for the Play Store's in-app billing service (com.android.vending, API 3), which is not
// here. It answers as the store does for an account that has bought nothing: no purchases, buy
// intents refused, consume of an unowned item refused. Only a test's own call gives it a purchase
// (givePurchase) or the details of a product (addSkuDetails). Calls the app never makes are refused.
package com.android.vending

import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject

class BillingServiceStandIn : IInAppBillingService.Stub() {

    private class Owned(val type: String, val data: String, val signature: String) {
        val json = JSONObject(data)
    }

    private val owned = mutableListOf<Owned>()
    private val details = mutableListOf<JSONObject>()

    /** Adds a purchase (its JSON and signature, as the store sends them) to the account. */
    @Synchronized
    fun givePurchase(type: String, data: String, signature: String) {
        owned.add(Owned(type, data, signature))
    }

    /** Lists a product with its price, so getSkuDetails answers for it. */
    @Synchronized
    fun addSkuDetails(type: String, sku: String, priceMicros: Long, currency: String, priceText: String) {
        details.add(JSONObject().put("productId", sku).put("type", type).put("price", priceText)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency))
    }

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    /**
     * Answers billing unavailable for every version and type, where the store answers OK for those
     * it supports.
     */
    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int = BILLING_UNAVAILABLE

    @Synchronized
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val skus = skusBundle?.getStringArrayList("ITEM_ID_LIST") ?: return response(DEVELOPER_ERROR)
        val list = details.filter { it.getString("type") == type && it.getString("productId") in skus }
        return response(OK).apply { putStringArrayList("DETAILS_LIST", ArrayList(list.map { it.toString() })) }
    }

    /** No payment can be made here: every buy intent is refused. */
    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle =
            response(BILLING_UNAVAILABLE)

    @Synchronized
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
        // The continuation token is ignored and none is returned, so all purchases come in one
        // page; the store pages long lists.
        val mine = owned.filter { it.type == type && it.json.optString("packageName") == packageName }
        return response(OK).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(mine.map { it.json.optString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(mine.map { it.data }))
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(mine.map { it.signature }))
        }
    }

    @Synchronized
    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int {
        val item = owned.firstOrNull { it.type == "inapp" && it.json.optString("purchaseToken") == purchaseToken }
                ?: return ITEM_NOT_OWNED
        owned.remove(item)
        return OK
    }

    override fun stub(apiVersion: Int, packageName: String?, type: String?): Int = BILLING_UNAVAILABLE

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?, newSku: String?, type: String?, developerPayload: String?): Bundle =
            response(BILLING_UNAVAILABLE)

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?, extraParams: Bundle?): Bundle =
            response(BILLING_UNAVAILABLE)

    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?, extraParams: Bundle?): Bundle =
            response(BILLING_UNAVAILABLE)

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?): Int =
            BILLING_UNAVAILABLE

    private companion object {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }
}
