/*
 * Mutable record of one purchase: the product, then either a buy intent or an error code, set
 * later.
 */
package com.sollenia.quotes.ui.billing

import android.app.PendingIntent
import com.sollenia.quotes.billing.SkuInfo

/**
 * One purchase under way: the store's buy intent once loaded, or the error that ended it.
 */
class PurchaseFlow(val skuInfo: SkuInfo) {
    var buyIntent: PendingIntent? = null
    var errorCode: Int? = null
}
