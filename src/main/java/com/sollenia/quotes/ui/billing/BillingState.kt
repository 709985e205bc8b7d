/*
 * Mutable snapshot that LicInfoActivity.onStateChanged reads to choose what to show. A null field
 * means that part is not known yet or not under way.
 */
package com.sollenia.quotes.ui.billing

import com.sollenia.quotes.billing.LicenseStatus
import com.sollenia.quotes.billing.SkuInfo

/**
 * What the billing screens show: the licence status, the product with its price (and the regular
 * product during a sale), the price load error, and the purchase or restore under way.
 */
class BillingState {
    var licStatus: LicenseStatus? = null
    var skuInfo: SkuInfo? = null
    var oldSkuInfo: SkuInfo? = null
    var loadError: Int? = null
    var purchaseFlow: PurchaseFlow? = null
    var restoreFlow: RestoreFlow? = null

    fun hasSkuInfo(): Boolean = skuInfo != null

    fun hasPurchaseFlow(): Boolean = purchaseFlow != null
}
